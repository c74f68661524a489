/*
 * Shared base for the sticker screens. It downloads a pack's zip into its own folder under the app
 * data directory, extracts it, and appends the pack's entry to a contents.json file that lists
 * every downloaded pack. After each write it starts StickerPackLoadTask on a background thread.
 * That task refreshes the sticker content provider, rereads the packs into the static stickerPacks
 * list, prepares and saves them, and then the list or detail screen that asked is reloaded.
 * isPackDownloaded answers from folder names alone, and MessageDialogFragment shows a message with
 * one OK button.
 */
package com.ralnodor.foodstickers.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.ralnodor.foodstickers.model.StickerPackData;
import com.ralnodor.foodstickers.utils.StickerContentProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.MultipartHttpClient;
import unnamed.PackPreferences;
import unnamed.StickerPack;
import unnamed.StickerPackPreparer;
import unnamed.StickerProviderReader;
import unnamed.ZipDownloadTask;
import unnamed.ZipExtractor;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Scratch state for updateContentsFile while it reads contents.json; each call overwrites
     * contentsReader, currentLine and contentsStream.
     */
    public BufferedReader contentsReader;
    public MultipartHttpClient apiClient;
    public String currentLine;
    public InputStream contentsStream;
    /**
     * Holds the load started by the most recent contents write; the next write replaces it.
     */
    private StickerPackLoadTask loadTask;

    /**
     * Static, so every subclass sees the list last assigned by
     * StickerPackLoadTask.loadStickerPacks, which assigns it twice during one load.
     */
    static public ArrayList<StickerPackData> stickerPacks;

    public BaseActivity(){
        apiClient=new MultipartHttpClient(this);
    }
    /**
     * The toolbar's up arrow acts exactly like the back button; returning true marks the event as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Starts an asynchronous download of pack.getZipUrl() into
     * appDataDirectory/com.ralnodor.foodstickers/FoodWhatsAppStickers/identifier/identifier.zip.
     * Without a network it only shows a toast. listtype is passed through to updateContentsFile,
     * where it picks which screen reloads.
     */
    public boolean downloadPack(final Activity activity, final StickerPack pack, List<StickerPack> packs, final String identifier , final String listtype) {
        // A one-element array lets the anonymous listener assign the flag from inside its
        // callback, because captured locals must be effectively final.
        final boolean[] isSuccess = {false};

        if (PackPreferences.isNetworkAvailable(activity)) {
            final File packsRoot=new File(PackPreferences.appDataDirectory+"com.ralnodor.foodstickers"+File.separator+"FoodWhatsAppStickers");
            final File directory=new File(PackPreferences.appDataDirectory+"com.ralnodor.foodstickers"+File.separator+"FoodWhatsAppStickers"+ File.separator+identifier);
            final String zipPath=directory.toString()+File.separator+identifier+".zip";
            // Rejects an identifier that resolves outside the packs root. For example, "../x"
            // canonicalises to a sibling of FoodWhatsAppStickers and fails the prefix check, so no
            // folder is made and no download starts.
            if (!isInsideFolder(packsRoot, directory) || !isInsideFolder(packsRoot, new File(zipPath)))
                return false;
            // mkdirs also creates FoodWhatsAppStickers and its parents the first time a pack is
            // downloaded.
            if (!directory.exists())
                directory.mkdirs();

            new ZipDownloadTask(zipPath, activity, new ZipDownloadTask.DownloadCompleteListener() {
                @Override
                public void onDownloadComplete(Activity callbackActivity, File file) {
                    // A null file means the download failed; nothing is extracted or written, and
                    // the empty pack folder goes so the pack does not count as downloaded.
                    if (file!=null){
                        ZipExtractor extractor=new ZipExtractor(callbackActivity, file, "FoodWhatsAppStickers",identifier);
                        extractor.extract();
                        // The zip must be deleted before addPackToContents runs: that method
                        // treats every non-png file in the folder as a sticker, so a leftover .zip
                        // would be listed as one.
                        file.delete();
                        addPackToContents(activity, identifier, directory.toString(),pack,listtype);
                        isSuccess[0]=true;
                    }
                    else {
                        isSuccess[0] =false;
                        directory.delete();
                    }
                }
            }).execute(pack.getZipUrl());
        } else {
            Toast.makeText(activity, "No Internet", Toast.LENGTH_SHORT).show();
        }



        return isSuccess[0];
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first. A separator is added
     * to the base so that a sibling such as FoodWhatsAppStickers2 does not pass as inside
     * FoodWhatsAppStickers. The base itself is not inside, so an empty identifier fails. An
     * IOException from canonicalisation counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sorts the files in the pack folder into one tray image (.png) and stickers (everything
     * else). It builds the pack's JSON object by string concatenation and hands it to
     * updateContentsFile. For example, a folder holding tray.png, 1.webp and 2.webp gives
     * tray_image_file "tray.png" and two stickers. IOExceptions are printed and nothing is
     * written.
     */
    public void addPackToContents(Context context, String packName, String path,StickerPack pack,String listtype) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(PackPreferences.appDataDirectory).append("com.ralnodor.foodstickers").append(File.separator).
                    append("FoodWhatsAppStickers").append(File.separator).append("contents.json");

            File jsonPath = new File(builder.toString());
            // An empty file is created for the first pack so that updateContentsFile can open it;
            // that empty file then receives the whole document.
            if (!jsonPath.exists())
                jsonPath.createNewFile();

            jsonPath.setReadable(true);
            jsonPath.setWritable(true);

            File downloadedPackPath=new File(path);

            if (downloadedPackPath.exists()) {
                File filearr[] =downloadedPackPath.listFiles();
                ArrayList<String> stickerPaths=new ArrayList<>();


                // Stays null until a .png is seen. When there are several, the last one listed
                // becomes the tray image, and listFiles guarantees no order.
                Integer isFoundPngFile=null;
                String trayImageName="";
                for (int i = 0; i <filearr.length ; i++) {
                    // Every file in the folder is handed to the media scanner; its completion
                    // callback only logs.
                    MediaScannerConnection.scanFile(this, new String[]{filearr[i].toString()},
                            null, new MediaScanCompletedListener());
                    if (filearr[i].getAbsolutePath().substring(filearr[i].getAbsolutePath().lastIndexOf(".")).equalsIgnoreCase(".png")) {
                        isFoundPngFile =1;
                        trayImageName=filearr[i].getAbsolutePath().substring(filearr[i].getAbsolutePath().lastIndexOf("/")+1);
                    }

                    else    {
                        stickerPaths.add(filearr[i].getAbsolutePath());
                    }

                }

                // A folder with no .png writes nothing and shows no message.
                if (isFoundPngFile!=null) {


                    StringBuilder jsonBase = new StringBuilder();
                    StringBuilder packJson = new StringBuilder();

                    // When the stored mainCount is 0 the object opens with "{", otherwise with
                    // ",{", so it fits after an existing entry in the sticker_packs array. The
                    // publisher email and the three website fields are always written empty.
                    packJson.append((PackPreferences.getInt(context, "mainCount") == 0 ? "{" : ",{") + "\"identifier\": \"" + packName + "\",\"name\":\"" + pack.getName() + "\",\"publisher\":\"" + pack.getPublisher() + "\",\"tray_image_file\":\"" + trayImageName + "\",\"publisher_email\":\"" +""+"\",\"publisher_website\":\"" +""+   "\",\"privacy_policy_website\":\"" +""+ "\",\"license_agreement_website\":\"" +""+
                            "\",\"stickers\":[");


                    for (int i = 0; i < stickerPaths.size(); i++) {

                        String stickerPath=stickerPaths.get(i);

                        String stickerFileName=stickerPath.substring(stickerPath.lastIndexOf("/")+1);

                            // The first sticker has no leading comma, and every sticker gets the
                            // same fixed emojis array.
                            packJson.append(((i == 0) ? "{" : ",{") + "\"image_file\":\"" + stickerFileName + "\",\"emojis\": [\"â˜•\",\"\u00f0\u0178\u2122\"]}");
                    }

                    packJson.append(("]}"));

                    // The counter is bumped only after the object is built, so the next call sees
                    // a non-zero mainCount and adds the leading comma.
                    PackPreferences.counter++;
                    PackPreferences.saveInt(context, "mainCount", PackPreferences.counter);

                    // The stored isFirstTime flag is true once a wrapper has been written. When it
                    // is true, only the pack object is passed on and spliced into the existing
                    // array. When it is false, the full document is built around the pack: empty
                    // store links and a sticker_packs array. The flag is then set so later calls
                    // add only objects.
                    if (PackPreferences.getBoolean(context, "isFirstTime")) {
                        jsonBase = packJson;
                    } else {
                        jsonBase.append("{");
                        jsonBase.append("\"android_play_store_link\": \"");
                        jsonBase.append("");
                        jsonBase.append("\",\"ios_app_store_link\": \"");
                        jsonBase.append("");
                        jsonBase.append("\",\"sticker_packs\": [");
                        jsonBase.append(packJson.toString());
                        jsonBase.append("]}");
                        PackPreferences.saveBoolean(context, "isFirstTime", true);
                    }

                    updateContentsFile(context, jsonPath.toString(), jsonBase.toString(), path, packName,listtype);

                }

            }
            else    {
                Toast.makeText(context, "file not found", Toast.LENGTH_SHORT).show();
            }



        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Reads contents.json, splices packJson in just before its final two characters, writes the
     * whole text back, and triggers a reload. Any exception, including one from the screen casts,
     * is printed and the reload steps after it are skipped.
     */
    public final void updateContentsFile(Context context, String jsonPath, String packJson, String path, String packName,String listtype) {
        try {
            contentsStream = new FileInputStream(jsonPath);
            contentsReader = new BufferedReader(new InputStreamReader(contentsStream));
            StringBuilder builder = new StringBuilder();
            // Every line read gets this separator appended, so multi-line content keeps its line
            // breaks.
            String ls = System.getProperty("line.separator");
            while ((currentLine = contentsReader.readLine()) != null) {
                builder.append(currentLine);
                builder.append(ls);
            }

            // Example: a file holding {"...","sticker_packs": [{A}]} is read as that text plus one
            // trailing separator. deleteCharAt removes that one-character separator, and inserting
            // at length-2 puts ,{B} before "]}", giving [{A},{B}]}.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
                builder.insert(builder.length() - 2, packJson);
            } else {
                // An empty file means packJson is the complete wrapped document from
                // addPackToContents, so it becomes the whole content.
                builder.insert(builder.length(), packJson);
            }

            contentsReader.close();
            File file = new File(jsonPath);
            BufferedWriter output = new BufferedWriter(new FileWriter(file));

            try {
                output.write(builder.toString());
                output.close();

                // Reload starts only after the writer is closed, so the load reads the finished
                // file.
                loadTask = new StickerPackLoadTask(BaseActivity.this);
                loadTask.execute();


                // The context is cast to the screen that listtype names. Any other listtype
                // reloads nothing, and a context of the wrong class throws ClassCastException,
                // which the catch below prints.
                if(listtype.equals("list")){
                    ((StickerPackListActivity)context).reloadPacks();
                }
                if(listtype.equals("detail")){
                    ((StickerPackDetailsActivity)context).reloadDetails();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    /**
     * Only logs each completed scan; the scanned path and uri are not used.
     */
    class MediaScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.e("TAG", "*** Scan Completed ***");
        }
    }
    /**
     * True when an entry named packname exists under
     * appDataDirectory/com.ralnodor.foodstickers/FoodWhatsAppStickers. Only the name is
     * checked, not the folder contents. A folder that can't be listed counts as holding nothing.
     */
    public static boolean isPackDownloaded(String packname){
        boolean isDownloaded=false;
        File listPackDir = new File(PackPreferences.appDataDirectory);
        File fileList[] = listPackDir.listFiles();
        if (fileList != null && fileList.length > 0) {
            for (int i = 0; i < fileList.length; i++) {
                String file=fileList[i].getName();
                if (file.equals("com.ralnodor.foodstickers")) {
                    File filearr[] =fileList[i].listFiles();
                    if (filearr != null && filearr.length > 0) {
                        for (int j = 0; j <filearr.length ; j++) {


                            String fileName=filearr[j].getName();
                            if(fileName.equals("FoodWhatsAppStickers")){
                                File packFolders[]=filearr[j].listFiles();

                                if (packFolders != null && packFolders.length > 0) {
                                    for (int k = 0; k < packFolders.length; k++) {

                                        String packFolderName=packFolders[k].getName();
                                        if(packFolderName.equals(packname)){
                                            isDownloaded=true;
                                            // break leaves only the innermost loop; the outer
                                            // loops keep running, but the flag stays true.
                                            break;
                                        }


                                    }
                                }


                            }
                        }
                    }
                }
            }
        }
        return isDownloaded;
    }
    /**
     * Loads the sticker packs in the background and reports back as a Pair: first carries an error
     * message when loading fails, and second carries the list on success.
     */
    public class StickerPackLoadTask extends AsyncTask<Void,Void,Pair<String, ArrayList<StickerPackData>>> {
        /**
         * A weak reference keeps a running task from holding a finished activity in memory.
         */
        private WeakReference<Activity> mActivity;

        public  StickerPackLoadTask(Activity activity)
        {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Pair<String, ArrayList<StickerPackData>> result) {
            onLoadFinished(result);
        }
        @Override
        protected Pair<String,ArrayList<StickerPackData>> doInBackground(Void... params) {

            // Runs on the AsyncTask worker thread; onPostExecute then delivers the result on the
            // main thread.
            return loadStickerPacks();

        }
        protected void onLoadFinished(Pair<String, ArrayList<StickerPackData>> result) {
            final Activity activity = mActivity.get();

            if (activity == null) {
                // activity is no longer valid, don't do anything!
                return;
            }

            // Any progress dialog is dismissed before the result is examined, so it goes on
            // failure too.
            PackPreferences.dismissProgressDialog();
            try
            {
                if(result!=null)
                {
                    if (result.first != null) {
                        return;
                    }

                    if (result.first != null) {
                        MainActivity.logFetchError(result.first);
                    } else {
                        // This toast appears only when the result is non-null and carries no error
                        // message.
                        Toast.makeText(activity,"Stickers ready to add on WhatsApp", Toast.LENGTH_SHORT).show();
                    }
                }



            } catch (Exception e) {
                Log.e("TAG", "" + e.getMessage());
                e.printStackTrace();
                PackPreferences.dismissProgressDialog();
            }
        }
        /**
         * Reads the packs, refreshes the provider, rereads the packs through
         * StickerProviderReader, prepares each pack, and stores the list. An activity that is
         * already gone, an empty list, or any exception yields an error pair and skips the save.
         */
        protected Pair<String, ArrayList<StickerPackData>> loadStickerPacks(String... params) {
            try {
                final Activity activity = mActivity.get();
                if (activity == null) {
                    return new Pair<>("could not fetch sticker packs", null);
                }
                stickerPacks = PackPreferences.loadStickerPacks(activity);

                StickerContentProvider provider=new StickerContentProvider(activity);
                // The provider is refreshed before it is read back on the next line, so that read
                // follows the refresh.
                provider.refreshStickerPacks();

                stickerPacks = StickerProviderReader.fetchStickerPacks(activity);
                if (stickerPacks.size() <= 0) {
                    return new Pair<>("could not find sticker packs", null);
                }

                for (StickerPackData stickerPack : stickerPacks) {
                    StickerPackPreparer.prepare(activity, stickerPack);
                }

                // Saving comes after every pack is prepared, so the stored list matches what was
                // prepared.
                PackPreferences.saveStickerPacks(activity, stickerPacks);

                return new Pair<>(null, stickerPacks);

            } catch (Exception e) {
                Log.e("EntryActivity", "error fetching sticker packs : " + e.getMessage());
                e.printStackTrace();
                return new Pair<>(e.getMessage(), null);
            }
        }
    }
    /**
     * Shows the "message" argument with one OK button; getArguments() must be set before the
     * dialog is created.
     */
    public static final class MessageDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int titleId = getArguments().getInt("title_id");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString("message"))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DismissClickListener());

            // A title_id of 0, the default for a missing key, leaves the dialog without a title.
            if (titleId != 0) {
                builder.setTitle(titleId);
            }

            return builder.create();
        }


        /**
         * OK only dismisses; no result is passed back.
         */
        final class DismissClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }


    }
}
