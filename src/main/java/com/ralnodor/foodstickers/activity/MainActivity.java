/*
 * First working screen after startup. Once both storage permissions are held and a network is
 * available, it downloads the sticker pack list as JSON, then a photo set, and passes both to
 * StickerPackListActivity before finishing. The chain runs StickerPacksFetchTask, its
 * parseStickerPacks, PhotoSetFetchTask and then openStickerPackList, each step started from the
 * previous step's main-thread callback. The inner tasks share this activity's fields: the
 * apiClient made in fetchStickerPacks serves both downloads, and the identifiers, stickerPackList,
 * photoSets and photoUrls filled along the way are what openStickerPackList sends. Both URLs come
 * Base64-encoded from native methods in the keys library.
 */
package com.ralnodor.foodstickers.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.foodstickers.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppInitializer;
import unnamed.MultipartHttpClient;
import unnamed.PackPreferences;
import unnamed.StickerPack;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleText;

    private StickerPacksFetchTask mainTask;
    private TextView errMsg;
    private MultipartHttpClient apiClient;

    private int mainStageCount = 0;
    private String mainResponse;
    private PhotoSetFetchTask photoSetTask;
    private String albumResponse;
    private ArrayList<String> photoUrls;
    private HashMap<String,ArrayList<String>> photoSets;
    public ArrayList<String> identifiers,albumIds;
    private ArrayList<StickerPack> stickerPackList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lets all thread-policy checks pass on this thread, including disk and network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        AppInitializer.initialize(this);
        initViews();
        // The fetch starts either here or from onRequestPermissionsResult once both permissions
        // are granted.
        requestStoragePermission();


    }

    private void requestStoragePermission() {
        // Below Marshmallow, permissions are granted at install, so the fetch starts without a
        // runtime request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fetchStickerPacks();
        } else {
            int writePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (writePermissionState != PackageManager.PERMISSION_GRANTED || readPermissionState != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is matched in onRequestPermissionsResult. WRITE is placed at
                // index 0 and READ at index 1, which is the order the result check relies on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            } else {
                fetchStickerPacks();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] grantPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);
        switch (requestCode) {
            case 101: {
                // An empty result array, as when the request is interrupted, does nothing and
                // leaves the screen waiting.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        fetchStickerPacks();
                        return;
                    }
                    // If the user can still be asked, a dialog offers to ask again. Otherwise
                    // control falls through to break: no fetch starts and the screen stays as it
                    // is.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder builder=new AlertDialog.Builder(this);
                        builder.setTitle("Need Permission");
                        builder.setMessage("This app needs Storage Read & Write permission");

                        builder.setPositiveButton("Grant", new GrantPermissionClickListener());
                        builder.setNegativeButton("Cancel", new CancelPermissionClickListener());
                        builder.show();
                        return;
                    }
                }

                break;
            }
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar148);
        titleText = findViewById(R.id.tvTitle);
        titleText.setTextColor(getResources().getColor(R.color.colorBlack));
        setSupportActionBar(toolbar);

    }

    /**
     * Without a network nothing happens: no dialog and no message.
     */
    public void fetchStickerPacks() {
        if (PackPreferences.isNetworkAvailable(MainActivity.this)) {
            errMsg = findViewById(R.id.tvErrMsg);
            apiClient = new MultipartHttpClient(this);
            // getmainurl returns Base64 text, which is decoded with DEFAULT flags into the URL
            // string.
            String mainUrl = new String(Base64.decode(getmainurl(), Base64.DEFAULT));
            Log.e("tag","getmainurl"+getmainurl());
            mainTask = new StickerPacksFetchTask( MainActivity.this,mainUrl);
            mainTask.execute();
        }

    }



    public class StickerPacksFetchTask extends AsyncTask<Void, Integer, String>
    {
        /**
         * A weak reference keeps the task from holding the activity after it is destroyed.
         */
        private final WeakReference<MainActivity> activityRef;
        private final String contentUrl;

        private StickerPacksFetchTask( MainActivity activity, String packUrl)
        {

            activityRef = new WeakReference<>(activity);
            this.contentUrl = packUrl;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // This dialog stays up through PhotoSetFetchTask. It is dismissed on a failure path or
            // by onStop once this screen finishes.
            PackPreferences.showProgressDialog(MainActivity.this, "Loading Stickers, please wait...");
        }
        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                Context context = activityRef.get();
                if (context == null)
                {
                    // An empty string makes the JSONObject constructor in parseStickerPacks throw,
                    // so a missing activity or a failed download ends in that method's catch.
                    return "";
                }
                // The response is also kept in the mainResponse field.
                mainResponse = apiClient.downloadText(contentUrl);
                return mainResponse;
            }

            catch (Exception exception)
            {
                return "";
            }
        }
        @Override
        protected void onPostExecute(String json)
        {
            parseStickerPacks(json);

        }



        /**
         * getString throws on a missing required key and aborts the whole list, while optString
         * yields "" for the optional fields. Any failure dismisses the progress dialog, says so and
         * leaves this screen in place.
         */
        protected void parseStickerPacks(String json)
        {
            // If the activity is gone, parsing is skipped and the dialog is left to onStop.
            MainActivity activity=activityRef.get();

            if(activity!=null){

                try {

                    // Fresh lists on each parse, so a repeated fetch does not add packs twice.
                    identifiers=new ArrayList<>();
                    albumIds=new ArrayList<>();
                    stickerPackList= new ArrayList<>();

                    JSONObject root=new JSONObject(json);
                    JSONArray packArray=root.getJSONArray("sticker_packs");


                    for (int j = 0; j <packArray.length() ; j++) {

                        JSONObject jsonObject=packArray.getJSONObject(j);

                        StickerPack stickerpack = new StickerPack();
                        stickerpack.setIdentifier(jsonObject.getString("identifier"));
                        stickerpack.setName(jsonObject.getString("name"));
                        stickerpack.setPublisher(jsonObject.getString("publisher"));
                        stickerpack.setTrayImageFile(jsonObject.getString("tray_image_file"));
                        stickerpack.setPublisherEmail(jsonObject.optString("publisher_email"));
                        stickerpack.setPublisherWebsite(jsonObject.optString("publisher_website"));
                        stickerpack.setPrivacyPolicyWebsite(jsonObject.optString("privacy_policy_website"));
                        stickerpack.setLicenseAgreementWebsite(jsonObject.optString("license_agreement_website"));
                        stickerpack.setTrayImageUrl(jsonObject.getString("trayImageUrl"));
                        stickerpack.setZipUrl(jsonObject.getString("zipUrl"));
                        stickerpack.setAlbumId(jsonObject.getString("albumId"));
                        // Both lists stay index-aligned with stickerPackList.
                        identifiers.add(stickerpack.getIdentifier());
                        albumIds.add(stickerpack.getAlbumId());
                        stickerPackList.add(stickerpack);
                    }
                    // Reset before the second download; PhotoSetFetchTask.onPostExecute fills it.
                    photoSets=new HashMap<>();

                    // The base URL for the photo request, decoded the same way as the main URL.
                    String baseurl = new String(Base64.decode(getcontenturl1(), Base64.DEFAULT));
                    Log.e("tag","getmainurl"+getcontenturl1());
                    photoSetTask = new PhotoSetFetchTask(activity,baseurl,identifiers,albumIds);
                    photoSetTask.execute();



                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    PackPreferences.dismissProgressDialog();
                    Toast.makeText(activity, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }


        }

    }

    /**
     * Downloads one photo set and maps each pack identifier to the photo URLs in it, then triggers
     * navigation.
     */
    public class PhotoSetFetchTask extends AsyncTask<Void, Void, String> {

        private final String baseUrl;
        private ArrayList<String> identifiers;
        ArrayList<String> albumIds;
        private String rootUrl;

        private final WeakReference<MainActivity> activityRef;

        public PhotoSetFetchTask(MainActivity activity,String baseurl,ArrayList<String> identifiers,ArrayList<String> albumIds) {
            activityRef = new WeakReference<>(activity);

            this.baseUrl = baseurl;
            this.identifiers=identifiers;
            this.albumIds=albumIds;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Void... voids) {
            try {
                Context context = activityRef.get();
                if (context == null) {
                    return "";
                }

                // The request URL is the decoded base plus a fixed numeric suffix; it is the same
                // whatever packs were parsed.
                albumResponse = apiClient.downloadText(baseUrl+"929668820226894");
                return albumResponse;
            } catch (Exception e) {
                // After an exception the method falls through to return "", which onPostExecute
                // treats as a failure.
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            MainActivity activity=activityRef.get();

            if(activity!=null){

                try
                {
                    // An empty response, a failed download, skips navigation: the progress dialog
                    // is dismissed and the user told.
                    if(json.length()>0)
                    {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject photoset=jsonObject.getJSONObject("photoset");
                        JSONArray jsonArray=photoset.getJSONArray("photo");
                        // Each identifier gets its own new list holding the url_s of every photo,
                        // so all entries carry the same URLs. Example: 3 packs and 4 photos give 3
                        // keys, each mapped to a 4-element list. photoUrls ends as the list built
                        // for the last identifier, which is what the StickerListpng extra sends.
                        for (int j = 0; j < identifiers.size(); j++)
                        {
                            photoUrls=new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject photo=jsonArray.getJSONObject(i);
                                photoUrls.add(photo.getString("url_s"));
                            }
                            photoSets.put(identifiers.get(j),photoUrls);
                        }

                        openStickerPackList();
                    }
                    else
                    {
                        PackPreferences.dismissProgressDialog();
                        Toast.makeText(activity, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    PackPreferences.dismissProgressDialog();
                }

            }


        }


    }

    /**
     * Sends the pack map, the last photo list and the parsed packs as extras. finish() removes
     * this screen, so back from the list does not return to it.
     */
    public void openStickerPackList() {
        Intent intent = new Intent(MainActivity.this, StickerPackListActivity.class);
        intent.putExtra("StickerList",photoSets);
        intent.putExtra("StickerListpng",photoUrls);
        intent.putExtra("StickerPackList",stickerPackList);
        startActivity(intent);
        finish();
    }

    /**
     * Static, so the load task in BaseActivity can call it without a MainActivity instance; it
     * logs and dismisses the shared progress dialog.
     */
    public static void logFetchError(final String result) {
        Log.e("EntryActivity", "error fetching sticker packs, " + result);
        PackPreferences.dismissProgressDialog();
    }
    @Override
    public void onStop() {
        // Dismissing on stop clears a dialog still showing when openStickerPackList finishes this
        // screen.
        super.onStop();
        PackPreferences.dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainTask != null && !mainTask.isCancelled())
        {
            // cancel(true) may interrupt the running download; a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so parsing does not run.
            mainTask.cancel(true);
        }
    }

    static
    {
        // Runs once when the class loads, so the native methods below are bound before onCreate
        // can call them.
        System.loadLibrary("keys");
    }
    public native String getcontenturl1();

    public native String getmainurl();

    class CancelPermissionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Cancel only closes the dialog: permissions stay ungranted and no fetch begins.
            dialogInterface.cancel();
        }
    }

    class GrantPermissionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
            // Asks again with the same code 101, so the answer returns through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
        }
    }

}
