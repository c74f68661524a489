/*
 * Shows one sticker pack, picked from a serialized list by the "position" extra. The header fields
 * are filled at once, the preview grid is filled after a background download, and the add button's
 * state is refreshed on every resume. PackLoadTask fetches text from the decoded native prefix
 * plus the pack's album id and parses the photoset JSON into image URLs, stored in imageUrlsByPack
 * under the pack identifier; setupAdapter then builds the grid adapter once. PackCheckTask sets
 * the pack's downloaded flag and asks WhitelistChecker about the pack, and updateButtons picks
 * which of the button, labels and "already added" text are visible. The add button either sends
 * the enable-pack intent, whose result returns to onActivityResult under code 200, or downloads
 * the pack and re-runs the check.
 */
package com.ralnodor.foodstickers.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.foodstickers.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PackPreferences;
import unnamed.MultipartHttpClient;
import unnamed.WhitelistChecker;
import unnamed.StickerPack;
import unnamed.StickerPreviewAdapter;

public class StickerPackDetailsActivity extends BaseActivity {

    /**
     * Used by PackLoadTask on its background thread, so it must be assigned before that task is
     * executed.
     */
    private MultipartHttpClient client;
    /**
     * Written from PackLoadTask's background thread with the last downloaded text, or left unset
     * when the download fails.
     */
    private String response;
    /**
     * A new list is made on every parseResponse call; the same object is then stored in
     * imageUrlsByPack.
     */
    private ArrayList<String> imageUrls;
    /**
     * Starts at 0. A layout width narrower than one image also yields 0, which matches, so the
     * manager keeps its initial span count of 1.
     */
    private int spanCount;
    private RecyclerView recyclerView;
    private StickerPreviewAdapter adapter;
    private View addButton;
    private View divider;
    /**
     * Replaced on each onResume and cancelled in onPause; an AsyncTask instance can run only once,
     * so it is never reused.
     */
    private PackCheckTask checkTask;
    private View alreadyAddedText;
    private GridLayoutManager layoutManager;
    private TextView downloadLabel, whatsAppLabel;
    private PackLoadTask loadTask;
    private final RecyclerView.OnScrollListener scrollListener =
            new ScrollListener();
    private TextView titleView;

    static {
        // Loads the native "keys" library when the class is initialized; without it, calling
        // getcontenturl throws UnsatisfiedLinkError.
        System.loadLibrary("keys");
    }

    /**
     * Filled only by parseResponse, with one entry for the current pack, and handed to the adapter
     * when it is built.
     */
    private HashMap<String, ArrayList<String>> imageUrlsByPack;
    private Toolbar toolbar;
    /**
     * Set only when sending the enable-pack intent throws, and read when a cancelled result
     * carries no data.
     */
    private String installStatus;
    /**
     * Every lookup in this class indexes this list with position, so the list must hold at least
     * position + 1 packs.
     */
    private List<StickerPack> stickerPacks;
    /**
     * Defaults to 0 when the intent carries no "position" extra.
     */
    private int position;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new LayoutWidthListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_pack_details);
        // Unchecked cast: the extra must be a List of StickerPack. If it is missing, the list is
        // null and the first get below throws.
        stickerPacks = (List<StickerPack>) getIntent().getSerializableExtra("stickersPack");
        position = getIntent().getIntExtra("position", 0);
        Log.e("POS", position + "");
        initToolbar();
        StickerPackListActivity.loadInterstitialAd(StickerPackDetailsActivity.this);
        // One column is a placeholder until LayoutWidthListener measures the grid.
        layoutManager = new GridLayoutManager(StickerPackDetailsActivity.this, 1);
        recyclerView = findViewById(R.id.rvStickerList);
        recyclerView.setLayoutManager(layoutManager);

        client = new MultipartHttpClient(StickerPackDetailsActivity.this);
        imageUrlsByPack = new HashMap<>();
        // A malformed Base64 string makes decode throw IllegalArgumentException here, which ends
        // onCreate.
        String prefix = new String(Base64.decode(getcontenturl(), Base64.DEFAULT));
        // Runs after client and imageUrlsByPack exist, because the task reads both through the
        // outer instance.
        loadTask = new PackLoadTask(this, prefix, stickerPacks);
        loadTask.execute();


        TextView nameView = findViewById(R.id.pack_name);
        TextView publisherView = findViewById(R.id.author);
        ImageView trayView = findViewById(R.id.tray_image);
        final TextView sizeView = findViewById(R.id.pack_size);
        addButton = findViewById(R.id.add_to_whatsapp_button);
        downloadLabel = findViewById(R.id.tvDownload);
        whatsAppLabel = findViewById(R.id.tvWhatsApp);
        alreadyAddedText = findViewById(R.id.already_added_text);

        // The listener stays registered, so it fires on every layout pass; updateSpanCount ignores
        // passes that give the same count.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        recyclerView.addOnScrollListener(scrollListener);
        divider = findViewById(R.id.divider);
        nameView.setText(stickerPacks.get(position).name);
        publisherView.setText(stickerPacks.get(position).publisher);
        Picasso.with(this).load(stickerPacks.get(position).getTrayImageUrl()).into(trayView);
        sizeView.setText(Formatter.formatShortFileSize(this, stickerPacks.get(position).getSize()));
        addButton.setOnClickListener(new AddButtonClickListener());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The toolbar is installed as the support action bar, so onCreateOptionsMenu inflates its menu
     * into it.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar148);
        titleView = toolbar.findViewById(R.id.tvTitle);
        titleView.setTextColor(getResources().getColor(R.color.colorBlack));
        toolbar.setNavigationIcon(R.drawable.ic_back1);
        setSupportActionBar(toolbar);
    }


    /**
     * Called from parseResponse on the main thread. Only the first call builds an adapter, and
     * later calls leave the existing one in place.
     */
    public void setupAdapter() {
        if (adapter == null) {
            adapter = new StickerPreviewAdapter(
                    this,
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size),
                    getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_padding),
                    stickerPacks.get(position),
                    imageUrlsByPack);
            recyclerView.setAdapter(adapter);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebinding is needed so items take the new column width. Skipping unchanged counts avoids a
     * rebind on every global layout.
     */
    private void updateSpanCount(int spanCount) {
        if (this.spanCount != spanCount) {
            layoutManager.setSpanCount(spanCount);
            this.spanCount = spanCount;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Calls onResume directly, which starts a new PackCheckTask and so refreshes the downloaded
     * flag and the buttons.
     */
    public void reloadDetails() {
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkTask = new PackCheckTask(this);
        checkTask.execute(stickerPacks.get(position));
    }

    @Override
    public void onPause() {
        super.onPause();
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a paused
        // screen gets no button update from it.
        if (checkTask != null && !checkTask.isCancelled()) {
            checkTask.cancel(true);
        }
    }

    /**
     * Not downloaded: download background, button and download label shown. Downloaded,
     * whitelisted, and either the consumer or business package installed: button hidden, "already
     * added" shown. Any other downloaded case: button shown with the second label. The
     * not-downloaded branch leaves alreadyAddedText as it was.
     */
    private void updateButtons(Boolean isWhitelisted) {
        if (stickerPacks.get(position).downloaded) {
            if (isWhitelisted) {
                boolean isWhatsAppInstalled = WhitelistChecker.isPackageInstalled(WhitelistChecker.CONSUMER_PACKAGE, getPackageManager());
                boolean isWhatsAppBusinessInstalled = WhitelistChecker.isPackageInstalled(WhitelistChecker.BUSINESS_PACKAGE, getPackageManager());
                if (isWhatsAppInstalled || isWhatsAppBusinessInstalled) {
                    addButton.setVisibility(View.GONE);
                    alreadyAddedText.setVisibility(View.VISIBLE);
                    downloadLabel.setVisibility(View.GONE);
                    whatsAppLabel.setVisibility(View.GONE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                    alreadyAddedText.setVisibility(View.GONE);
                    downloadLabel.setVisibility(View.GONE);
                    whatsAppLabel.setVisibility(View.VISIBLE);
                }
            } else {
                addButton.setVisibility(View.VISIBLE);
                alreadyAddedText.setVisibility(View.GONE);
                downloadLabel.setVisibility(View.GONE);
                whatsAppLabel.setVisibility(View.VISIBLE);
            }
            // Applied in every downloaded case, including when the button has just been hidden.
            addButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
        } else {
            addButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download));
            addButton.setVisibility(View.VISIBLE);
            downloadLabel.setVisibility(View.VISIBLE);
            whatsAppLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 200 ties the result to onActivityResult. If no activity accepts the intent, no
     * result arrives: installStatus is set to "install" and the install prompt shows. The code
     * never clears installStatus, so later cancelled results without data show the install prompt.
     */
    protected void addStickerPack(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        // The extras name the pack id, this app's content provider authority and the display name,
        // for the app that handles this action.
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", "com.ralnodor.foodstickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        try {
            startActivityForResult(intent, 200);
        } catch (Exception e) {
            installStatus = "install";
            new StickerPackNotAddedMessageFragment("install").show(getSupportFragmentManager(), "sticker_pack_not_added");
        }
    }

    /**
     * Only request code 200 gets handling; any other code ends in the default branch with no
     * effect.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
                // With data present, a validation error is only logged, and the dialog appears
                // only if reading the extra throws. Any other result code loads an interstitial ad.
                if (resultCode == RESULT_CANCELED) {
                    if (data != null) {
                        try {
                            String validationError = data.getStringExtra("validation_error");
                            if (validationError != null) {
                                Log.e("AddStickerPackActivity", "Validation failed:" + validationError);
                            }
                        } catch (Exception e) {
                            new StickerPackNotAddedMessageFragment("check").show(getSupportFragmentManager(), "sticker_pack_not_added");
                        }
                    } else {
                        // With no data, installStatus decides between the install prompt and the
                        // update prompt.
                        if ("install".equals(installStatus)) {
                            new StickerPackNotAddedMessageFragment("install").show(getSupportFragmentManager(), "sticker_pack_not_added");
                        } else {
                            new StickerPackNotAddedMessageFragment("check").show(getSupportFragmentManager(), "sticker_pack_not_added");
                        }
                    }
                } else {
                    StickerPackListActivity.loadInterstitialAd(StickerPackDetailsActivity.this);
                }
            default:
                break;
        }
    }

    /**
     * Implemented in the "keys" library loaded by the static block; onCreate Base64-decodes its
     * result.
     */
    public native String getcontenturl();

    @SuppressLint({"ValidFragment"})
    public static final class StickerPackNotAddedMessageFragment extends DialogFragment {
        // Picks the buttons onCreateDialog adds: "check" or "install".
        public String type;

        // The system makes the fragment anew with this constructor after a rotation; the type
        // then comes back from the arguments.
        public StickerPackNotAddedMessageFragment() {
        }

        // Storing the type in the arguments lets it survive the fragment being recreated through
        // the no-argument constructor.
        @SuppressLint({"ValidFragment"})
        public StickerPackNotAddedMessageFragment(String type) {
            this.type = type;
            Bundle arguments = new Bundle();
            arguments.putString("type", type);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Requires arguments to be set; a fragment built directly with the no-argument
            // constructor has none, and this line throws.
            type = getArguments().getString("type");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.add_pack_fail_prompt_update_whatsapp)
                    .setCancelable(true);

            // "check" gives OK plus an update link, "install" gives a single install link, and any
            // other type shows only the message.
            if (type.equals("check")) {
                builder.setPositiveButton(android.R.string.ok, new DismissListener());
                builder.setNeutralButton(R.string.add_pack_fail_prompt_update_play_link, new PlayStoreLinkListener());
            } else if (type.equals("install")) {
                builder.setPositiveButton(R.string.add_pack_fail_prompt_install_play_link, new InstallClickListener());
            }

            return builder.create();
        }

        class DismissListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }

        class PlayStoreLinkListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openPlayStoreLink();
            }
        }

        class InstallClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setPackage limits the intent to the com.android.vending package; if that is
                // absent, startActivity throws ActivityNotFoundException and a toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp"));
                intent.setPackage("com.android.vending");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.cannot_find_play_store, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Both packages installed opens the developer page, one opens that app's page, and neither
        // does nothing. getActivity is null once the fragment is detached.
        private void openPlayStoreLink() {
            if (getActivity() != null) {
                PackageManager packageManager = getActivity().getPackageManager();
                boolean isWhatsAppInstalled = WhitelistChecker.isPackageInstalled(WhitelistChecker.CONSUMER_PACKAGE, packageManager);
                boolean isWhatsAppBusinessInstalled = WhitelistChecker.isPackageInstalled(WhitelistChecker.BUSINESS_PACKAGE, packageManager);
                if (isWhatsAppInstalled && isWhatsAppBusinessInstalled) {
                    openPlayStore("https://play.google.com/store/apps/developer?id=WhatsApp+Inc.");
                } else if (isWhatsAppInstalled) {
                    openPlayStore("http://play.google.com/store/apps/details?id=" + WhitelistChecker.CONSUMER_PACKAGE);
                } else if (isWhatsAppBusinessInstalled) {
                    openPlayStore("http://play.google.com/store/apps/details?id=" + WhitelistChecker.BUSINESS_PACKAGE);
                }
            }
        }

        private void openPlayStore(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage("com.android.vending");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.cannot_find_play_store, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the same divider check on both scroll-state changes and scroll steps.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            updateDividerVisibility(recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateDividerVisibility(recyclerView);
        }

        private void updateDividerVisibility(RecyclerView recyclerView) {
            int scrollOffset = recyclerView.computeVerticalScrollOffset();
            // An offset of 0 means the grid is at its top. INVISIBLE hides the divider but keeps
            // its space, so the layout does not shift.
            boolean below = scrollOffset > 0;
            if (divider != null) {
                divider.setVisibility(below ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Integer division floors the column count, for example a width of 1000 px with 300 px images
     * gives 3 columns.
     */
    class LayoutWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            updateSpanCount(recyclerView.getWidth() / recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_details_image_size));
        }
    }

    /**
     * Static and holding only a weak reference, so a running check does not keep a destroyed
     * activity alive.
     */
    static class PackCheckTask extends AsyncTask<StickerPack, Object, Boolean> {
        private final WeakReference<StickerPackDetailsActivity> activityRef;

        PackCheckTask(StickerPackDetailsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(StickerPack... stickerPacks) {
            // Only the first argument is read; onResume always passes exactly one pack.
            StickerPack stickerPack = stickerPacks[0];
            StickerPackDetailsActivity activity = activityRef.get();
            // With the activity gone it returns FALSE, and updateButtons then finds the reference
            // empty and does nothing.
            if (activity == null) {
                return Boolean.FALSE;
            } else {
                if (isPackDownloaded(stickerPack.identifier)) {
                    // This is the same StickerPack instance held in stickerPacks, so updateButtons
                    // and the add button see the new flag.
                    stickerPack.downloaded = true;
                } else {
                    stickerPack.downloaded = false;
                }
                return WhitelistChecker.isWhitelisted(activity, stickerPack.identifier);
            }
        }

        @Override
        protected void onPostExecute(Boolean whitelistResult) {
            // Runs on the main thread, so the view changes in updateButtons are made there.
            updateButtons(whitelistResult);
        }

        protected void updateButtons(Boolean isWhitelisted) {
            StickerPackDetailsActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateButtons(isWhitelisted);
            }
        }
    }

    /**
     * An inner class that reads and writes the outer position, client, response, imageUrls and
     * imageUrlsByPack directly.
     */
    public class PackLoadTask extends AsyncTask<String, Object, String> {

        private final WeakReference<Activity> activityRef;
        private final String requestUrl;
        private List<StickerPack> packs;

        public PackLoadTask(Activity activity, String requestUrl, List<StickerPack> list) {
            activityRef = new WeakReference<>(activity);
            this.requestUrl = requestUrl;
            packs = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The request is built from requestUrl and the current pack's album id, not from the
            // execute arguments.
            return download(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parseResponse(result);
        }

        protected String download(String... params) {
            try {
                Context context = activityRef.get();
                if (context == null) {
                    // An empty string, here or after any exception, makes parseResponse skip
                    // parsing and leave the grid empty.
                    return "";
                } else {
                    response = client.downloadText(requestUrl + packs.get(position).getAlbumId());
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TAG", "" + e.getMessage());
            }
            return "";
        }

        /**
         * Expects a JSON object whose "photoset" object holds a "photo" array of entries with
         * "title" and "url_o". Missing keys throw JSONException, which dismisses the progress
         * dialog and builds no adapter.
         */
        protected void parseResponse(String result) {
            super.onPostExecute(result);
            Activity activity = activityRef.get();
            if (activity != null) {
                Log.e("TAG_PNG", result);
                try {
                    // Replaced even for an empty result, but then the map and adapter are left
                    // untouched.
                    imageUrls = new ArrayList<>();
                    if (result.length() > 0) {
                        JSONObject topLevelObject = new JSONObject(result);
                        JSONArray photoset = topLevelObject.getJSONObject("photoset").getJSONArray("photo");
                        for (int i = 0; i < photoset.length(); i++) {
                            JSONObject photo = photoset.getJSONObject(i);
                            // Skip the photo that serves as the pack's tray image
                            if (!packs.get(position).getTrayImageFile().substring(0, packs.get(position).getTrayImageFile().lastIndexOf(".")).equals(photo.getString("title"))) {
                                imageUrls.add(photo.getString("url_o"));
                            }
                        }
                        // Keyed by pack identifier; the adapter gets the current pack together
                        // with this map.
                        imageUrlsByPack.put(packs.get(position).getIdentifier(), imageUrls);
                        setupAdapter();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PackPreferences.dismissProgressDialog();
                }
            }
        }
    }

    /**
     * The action depends on the downloaded flag, which may still hold the serialized value until
     * PackCheckTask has finished.
     */
    class AddButtonClickListener implements View.OnClickListener {
        AddButtonClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (stickerPacks.get(position).downloaded) {
                addStickerPack(stickerPacks.get(position).identifier, stickerPacks.get(position).name);
            } else {
                // When downloadPack returns true, onResume re-runs the check so the buttons switch
                // to the downloaded state.
                if (downloadPack(StickerPackDetailsActivity.this, stickerPacks.get(position), stickerPacks, stickerPacks.get(position).identifier, "detail")) {
                    onResume();
                }
            }
        }
    }
}
