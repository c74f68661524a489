/*
 * Shows the sticker packs passed in through the launching intent, lets the user add a pack to
 * WhatsApp, and places AdMob or Facebook ads according to a stored status value. The lists come
 * from intent extras in onCreate and feed the adapter. Each onResume starts a background task that
 * recomputes every pack's downloaded, size and added state and hands the list back to the adapter,
 * and onPause cancels that task. Adding a pack sends an intent with request code 300; its result
 * either loads an interstitial or opens a dialog fragment suggesting an install or update of
 * WhatsApp. Pressing back opens a rate dialog instead of closing the screen.
 */
package com.ralnodor.foodstickers.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnodor.foodstickers.R;
import com.ralnodor.foodstickers.model.StickerPackData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unnamed.AdsPreferences;
import unnamed.PackPreferences;
import unnamed.StickerPack;
import unnamed.StickerPackListAdapter;
import unnamed.WhitelistChecker;

public class StickerPackListActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public StickerPackListAdapter adapter;
    public ArrayList<StickerPack> stickerPackList;
    /**
     * Static so the static loadInterstitialAd can read it; it is only set in onCreate, so
     * loadInterstitialAd needs an activity created first.
     */
    static AdsPreferences adConfig;
    AdView adView;
    LinearLayout bottomAdContainer;
    NativeAd nativeAd;
    private String installStatus = "";
    private Toolbar toolbar;
    private TextView titleView;
    private Dialog rateDialog;
    private LinearLayoutManager layoutManager;
    private AlertDialog.Builder dialogBuilder;

    /**
     * The most recently started load task, kept so onPause can cancel it.
     */
    private PackLoadTask loadTask;
    private HashMap<String, ArrayList<String>> stickerMap;
    private ArrayList<String> stickerListPng;
    private StickerPackListAdapter.OnPackActionListener packClickListener = new PackClickListener();
    /**
     * Static so the static listeners below can show the ad once it loads; each loadInterstitialAd
     * call replaces it.
     */
    private static InterstitialAd interstitialAd;
    private static com.facebook.ads.InterstitialAd fbInterstitialAd;

    /**
     * Sets adConfig before initAds and reads the extras before setupRecyclerView. The
     * "StickerPackList" extra must be present, since onResume turns it into an array right after
     * this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_list);
        initToolbar();

        adConfig = new AdsPreferences(getApplicationContext());
        bottomAdContainer = findViewById(R.id.linear_timer_bottom);
        initAds();

        recyclerView = findViewById(R.id.rvStickerPackList);
        stickerPackList =  (ArrayList<StickerPack>) getIntent().getSerializableExtra("StickerPackList");
        stickerMap = (HashMap<String, ArrayList<String>>) getIntent().getSerializableExtra("StickerList");
        stickerListPng = (ArrayList<String>) getIntent().getSerializableExtra("StickerListpng");
        setupRecyclerView(stickerPackList,stickerMap);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar148);
        titleView = toolbar.findViewById(R.id.tvTitle);
        titleView.setTextColor(getResources().getColor(R.color.colorBlack));
        setSupportActionBar(toolbar);
    }

    /**
     * Status "0" picks AdMob and "1" picks Facebook; any other value loads nothing. The ad is not
     * shown here: its listener shows it as soon as it has loaded.
     */
    public static void loadInterstitialAd(Context ctx) {
        if (adConfig.getAdsStatus().equals("0")) {
            interstitialAd = new InterstitialAd(ctx);
            interstitialAd.setAdUnitId(adConfig.getInterstitialId());
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdMobListener());

        } else if (adConfig.getAdsStatus().equals("1")) {
            fbInterstitialAd = new com.facebook.ads.InterstitialAd(ctx, adConfig.getFbInterstitialId());
            fbInterstitialAd.setAdListener(new FbInterstitialListener());
            fbInterstitialAd.loadAd();

        }
    }

    /**
     * Uses the same status switch as loadInterstitialAd. "0" adds a banner to the bottom container
     * at once, while "1" adds the rendered native ad only after it loads, and adds nothing on a
     * load error.
     */
    private void initAds() {
        if (adConfig.getAdsStatus().equals("0")) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adConfig.getBannerId());
            adView.loadAd(new AdRequest.Builder().build());

            bottomAdContainer.addView(adView);

        } else if (adConfig.getAdsStatus().equals("1")) {
            nativeAd = new NativeAd(this, adConfig.getFbNativeId());
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    View adView = NativeAdView.render(StickerPackListActivity.this, nativeAd, NativeAdView.Type.HEIGHT_300);
                    bottomAdContainer.addView(adView);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            nativeAd.loadAd();
        }
    }

    /**
     * Reruns the resume path, which starts a fresh PackLoadTask over the same pack list.
     */
    public void reloadPacks() {
        onResume();
    }

    /**
     * Runs on every return to the foreground, so pack state is refreshed after the user comes back
     * from WhatsApp or a download. The task gets the packs as an array and edits those same
     * objects.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTask = new PackLoadTask(this);
        loadTask.execute(stickerPackList.toArray(new StickerPack[stickerPackList.size()]));
    }

    /**
     * After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so a task started
     * before the pause never updates the adapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    /**
     * Builds the adapter from the pack list, sticker map, PNG list and click listener, then lays
     * the list out vertically. The global layout listener reruns updateSpanCount on every layout
     * pass, because the preview width is known only after measuring.
     */
    private void setupRecyclerView(@NonNull List<StickerPack> stickerPacks, HashMap<String, ArrayList<String>> stickerList) {
        adapter = new StickerPackListAdapter(this, stickerPacks, stickerList, stickerListPng, packClickListener);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        final RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener());
    }

    /**
     * The column count is the preview container's width divided by the preview image size, clamped
     * to 1..5. For example, a 600 px container with 110 px images gives 600 / 110 = 5, while an 80
     * px container gives 0 and becomes 1. Before any row is laid out there is no view holder, and
     * nothing changes.
     */
    private void updateSpanCount() {
        int previewImageSize = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        StickerPackListAdapter.StickerPackViewHolder firstViewHolder = (StickerPackListAdapter.StickerPackViewHolder) recyclerView.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition());
        if (firstViewHolder == null) {
            return;
        }
        adapter.setColumnCount(Math.min(5, Math.max(firstViewHolder.previewContainer.getMeasuredWidth() / previewImageSize, 1)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar, menu);
        menu.findItem(R.id.action_about).setVisible(true);
        menu.findItem(R.id.action_rate).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The rate item tries the store app through a market URI and falls back to the web page when
     * no app handles it. Both items then return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://stickers.example/sticker_privacy/")));

                break;

            case R.id.action_rate:
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }

            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never closes the screen directly; the rate dialog's Later button is the path that
     * finishes it.
     */
    @Override
    public void onBackPressed() {
        showRateDialog();
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so only its two buttons close
     * it. Each call makes a new dialog, and rateDialog keeps the latest one for the click
     * listeners to dismiss.
     */
    public void showRateDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_rate_us, null);

        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);
        final TextView textView = layout.findViewById(R.id.tvRateMsg);
        final Button btnLater = layout.findViewById(R.id.btnLater);
        final Button btnRate = layout.findViewById(R.id.btnRateUs);

        btnRate.setOnClickListener(new RateClickListener());
        btnLater.setOnClickListener(new ExitClickListener());

        rateDialog = dialogBuilder.create();
        rateDialog.show();
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * A downloaded pack goes straight to WhatsApp. Otherwise the pack is downloaded first, and on
     * success the list is refreshed through onResume so the pack shows as downloaded; adding it
     * then takes another tap.
     */
    class PackClickListener implements StickerPackListAdapter.OnPackActionListener {
        @Override
        public void onAddClick(@NonNull StickerPack stickerPack, int position) {
            if (stickerPack.downloaded) {
                addStickerPack(stickerPack.identifier, stickerPack.name);
            } else {
                boolean downloadSucceeded = downloadPack(StickerPackListActivity.this, stickerPack,
                        stickerPackList, stickerPack.getIdentifier(), "list"
                );
                if (downloadSucceeded) {
                    onResume();
                }
            }
        }
    }

    /**
     * The extras name the pack and the content provider authority that WhatsApp reads the stickers
     * from. Request code 300 ties the reply to onActivityResult.
     */
    protected void addStickerPack(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", "com.ralnodor.foodstickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        try {
            startActivityForResult(intent, 300);

        } catch (ActivityNotFoundException e) {
            // Remembers that no app handled the intent and offers to install WhatsApp. The flag
            // is only ever set here, so it stays for the activity's lifetime.
            installStatus = "install";
            showStickerPackAddedMessage("install");

        }
    }

    /**
     * Any result other than RESULT_CANCELED counts as the pack being added and triggers an
     * interstitial. A cancel that carries data only logs a validation error and shows no dialog. A
     * cancel without data shows the install dialog if an earlier add found no handler, and the
     * update check dialog otherwise.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 300) {
            if (resultCode != RESULT_CANCELED) {
                loadInterstitialAd(StickerPackListActivity.this);
            } else {
                if (data != null) {
                    try {
                        final String validationError = data.getStringExtra("validation_error");
                        if (validationError != null) {
                            Log.e("AddStickerPackActivity", "Validation failed:" + validationError);
                        }
                    } catch (Exception e) {
                        showStickerPackAddedMessage("check");
                    }
                } else {
                    if(installStatus.equals("install")){
                        showStickerPackAddedMessage("install");
                    }else {
                        showStickerPackAddedMessage("check");
                    }
                }
            }
        }
    }

    /**
     * The key "check" or "install" selects the dialog's text and buttons.
     */
    private void showStickerPackAddedMessage(String status) {
        new StickerPackNotAddedMessageFragment(status)
                .show(getSupportFragmentManager(), "sticker_pack_not_added");
    }

    /**
     * Dialog that offers to update or install WhatsApp, chosen by the "check" or "install" key.
     */
    @SuppressLint("ValidFragment")
    public static final class StickerPackNotAddedMessageFragment extends DialogFragment {
        public String message;
        // The system makes the fragment anew with this constructor after a rotation; the message
        // then comes back from the arguments.
        public StickerPackNotAddedMessageFragment(){
        }
        @SuppressLint("ValidFragment")
        public StickerPackNotAddedMessageFragment(String message){
            this.message=message;
            Bundle arguments=new Bundle();
            arguments.putString("message",message);
            setArguments(arguments);
        }
        /**
         * Reads the key from the arguments rather than from the field. A key other than the two
         * known ones gives a dialog with neither a message nor buttons.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            message=getArguments().getString("message");
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(true);
            if (message.equals("check")){
                builder.setMessage(R.string.add_pack_fail_prompt_update_whatsapp);
                builder.setPositiveButton(android.R.string.ok, new DismissClickListener());
                builder.setNeutralButton(R.string.add_pack_fail_prompt_update_play_link, new WhatsAppCheckClickListener());
            }else if(message.equals("install")) {
                builder.setMessage(R.string.add_pack_fail_prompt_install_whatsapp);
                builder.setPositiveButton(R.string.add_pack_fail_prompt_install_play_link,new PlayStoreClickListener());
            }
            return builder.create();
        }

        /**
         * Targets the store app's package directly, so when no store app is installed it shows a
         * toast instead of opening a browser.
         */
        class PlayStoreClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp"));
                intent.setPackage("com.android.vending");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.cannot_find_play_store, Toast.LENGTH_LONG).show();
                }
            }
        }

        class DismissClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        class WhatsAppCheckClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openPlayStoreForWhatsApp();
            }
        }

        /**
         * Checks for the consumer and business packages. With both installed it opens the
         * publisher's developer page, with one it opens that app's page, and with neither it does
         * nothing. It returns early when the fragment is detached, because the package manager
         * comes from the activity.
         */
        public void openPlayStoreForWhatsApp() {
            if (getActivity() == null) {
                return;
            }
            final PackageManager packageManager = getActivity().getPackageManager();
            boolean regular = WhitelistChecker.isPackageInstalled(WhitelistChecker.CONSUMER_PACKAGE, packageManager);
            boolean business = WhitelistChecker.isPackageInstalled(WhitelistChecker.BUSINESS_PACKAGE, packageManager);
            if (regular && business) {
                openPlayStoreLink("https://play.google.com/store/apps/developer?id=WhatsApp+Inc.");
            } else if (regular) {
                openPlayStoreLink("http://play.google.com/store/apps/details?id=" + WhitelistChecker.CONSUMER_PACKAGE);
            } else if (business) {
                openPlayStoreLink("http://play.google.com/store/apps/details?id=" + WhitelistChecker.BUSINESS_PACKAGE);
            }
        }

        private void openPlayStoreLink(String url) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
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
     * Shows the Facebook interstitial as soon as it loads, through the static field set in
     * loadInterstitialAd; load errors are only logged.
     */
    static class FbInterstitialListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Log.i("error", "msg-->" + adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            fbInterstitialAd.show();
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            new Handler().postDelayed(new DismissDelayTask(), 1500);
        }

        class DismissDelayTask implements Runnable {
            @Override
            public void run() {
            }
        }

    }

    /**
     * Only onAdLoaded adds behaviour, showing the AdMob interstitial at once; the other overrides
     * just call the superclass.
     */
    static class AdMobListener extends AdListener {
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdLoaded() {
            interstitialAd.show();
            super.onAdLoaded();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
        }
    }

    /**
     * Closes the dialog and then the activity; this is the only exit that the back button leads
     * to.
     */
    class ExitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            rateDialog.dismiss();
            finish();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop on, so older versions use NEW_TASK
     * instead, and NO_HISTORY keeps the store page off the back stack. Without a market handler
     * the button falls back to the web page, and the activity stays open.
     */
    class RateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            rateDialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" +
                                getApplicationContext().getPackageName())));
            }
        }
    }

    class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            updateSpanCount();
        }
    }

    /**
     * Holds the activity through a weak reference so a pending task does not keep a closed
     * activity alive; both the background step and the result step check that reference.
     */
    public static class PackLoadTask extends AsyncTask<StickerPack, Void, List<StickerPack>> {

        private WeakReference<StickerPackListActivity> activityRef;


        @Override
        protected List<StickerPack> doInBackground(StickerPack... params) {
            return buildPackList(params);
        }

        @Override
        protected void onPostExecute(List<StickerPack> stickerPacks) {
            updatePackList(stickerPacks);
        }

        PackLoadTask(@NonNull StickerPackListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Edits the given pack objects in place and returns them as a list. When isPackDownloaded
         * reports a pack as downloaded, the pack takes totalSize from the loaded entry with the
         * same identifier, and the last match wins. Otherwise the pack is marked as not downloaded
         * and its size is left as it was. If the activity is gone, the packs come back unchanged.
         */
        @NonNull
        protected List<StickerPack> buildPackList(StickerPack... params) {
            final StickerPackListActivity activity = activityRef.get();
            if (activity == null) {
                return Arrays.asList(params);
            }

            final List<StickerPack> packs = Arrays.asList(params);
            // The loaded pack data carries each downloaded pack's size; after a restart, the saved list.
            List<StickerPackData> loaded = stickerPacks != null ? stickerPacks : PackPreferences.loadStickerPacks(activity);
            // A missing saved list is treated as empty, so downloaded packs then keep their
            // current size.
            if (loaded == null) {
                loaded = new ArrayList<>();
            }
            for (StickerPack pack : packs) {
                if (isPackDownloaded(pack.getIdentifier())) {
                    pack.downloaded = true;
                    for (StickerPackData data : loaded) {
                        if (data.identifier.equals(pack.identifier)) {
                            pack.size = data.totalSize;
                        }
                    }
                } else {
                    pack.downloaded = false;
                }
                // Refreshes each pack's added state from WhatsApp's whitelist on every run.
                pack.setAdded(WhitelistChecker.isWhitelisted(activity, pack.identifier));
            }
            return packs;
        }

        /**
         * Runs on the main thread, replaces the adapter's packs and redraws every row; it does
         * nothing once the activity is gone.
         */
        protected void updatePackList(@NonNull List<StickerPack> stickerPacks) {
            final StickerPackListActivity activity = activityRef.get();
            if (activity != null) {
                activity.adapter.setPacks(stickerPacks);
                activity.adapter.notifyDataSetChanged();
            }
        }
    }
}
