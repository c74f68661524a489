/*
 * Opens StickerPackListActivity through openList and checks what each row shows. It also checks
 * the download and added icons that resume refreshes, and the sizes taken from the saved list
 * after a restart. Further checks cover the preview margins on a wide screen, the bottom ad chosen
 * by the ads status, the toolbar menu, and the rating dialog shown on back press. listController
 * drives the activity from the latest openList, so pause and resume reach the same list that the
 * assertions read.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.ralnodor.foodstickers.activity.BaseActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AdsPreferences;
import unnamed.PackPreferences;

/** Jobs 4 and 8: the pack list, its menu and its back press. */
public class PackListTest extends AppTestCase {

    @Test
    public void listShowsARowPerPackAndTheBottomAdByStatus() throws Exception {
        // Status "0" puts an AdView first in the bottom bar; status "1" leaves the bar empty even
        // after 300 ms.
        new AdsPreferences(app).setAdsStatus("0");
        StickerPackListActivity list = openList();
        assertEquals(2, list.adapter.getItemCount());
        View row = row(list, 1);
        assertEquals("Sweet Treats", text(row, R.id.sticker_pack_title));
        // The publisher slot shows "See More..." instead of the publisher's name.
        assertEquals("See More...", text(row, R.id.sticker_pack_publisher));
        assertEquals(Formatter.formatShortFileSize(list, 0), text(row, R.id.sticker_pack_filesize));
        // The row shows one preview image.
        assertEquals(1, ((LinearLayout) row.findViewById(R.id.sticker_packs_list_item_image_list)).getChildCount());
        assertEquals(R.drawable.ic_download, icon(rowButton(list, 1)));
        LinearLayout bottom = list.findViewById(R.id.linear_timer_bottom);
        assertTrue(bottom.getChildAt(0) instanceof AdView);

        new AdsPreferences(app).setAdsStatus("1");
        LinearLayout facebookBottom = openList().findViewById(R.id.linear_timer_bottom);
        Loopers.idleMainUntil(() -> false, 300);
        assertEquals(0, facebookBottom.getChildCount());
    }

    @Test
    public void downloadedStateIsRefreshedOnResume() {
        StickerPackListActivity list = openList();
        assertEquals(R.drawable.ic_download, icon(rowButton(list, 0)));
        assertTrue(new File(packsRoot, "fruits").mkdirs());
        // Creating the folder alone is enough: after a resume, the row counts the pack as
        // downloaded and shows the add icon.
        listController.pause().resume();
        idleUntil(() -> icon(rowButton(list, 0)) == R.drawable.sticker_3rdparty_add);
        assertEquals(R.drawable.ic_download, icon(rowButton(list, 1)));

        // Removing the whole data directory makes the next resume show the download icon again.
        delete(new File(PackPreferences.appDataDirectory));
        listController.pause().resume();
        idleUntil(() -> icon(rowButton(list, 0)) == R.drawable.ic_download);
    }

    @Test
    public void afterARestartADownloadedPackTakesItsSizeFromTheSavedList() {
        // Clearing the static list makes the size come from the saved preferences, as it would
        // after a restart. The fruits folder exists, so row 0 shows 9470 formatted, and row 1,
        // which has no folder, shows 0.
        BaseActivity.stickerPacks = null;
        PackPreferences.saveStickerPacks(app, new ArrayList<>(Collections.singletonList(packData("fruits", 9470))));
        assertTrue(new File(packsRoot, "fruits").mkdirs());
        StickerPackListActivity list = openList();
        idleUntil(() -> Formatter.formatShortFileSize(list, 9470).equals(text(row(list, 0), R.id.sticker_pack_filesize)));
        assertEquals(Formatter.formatShortFileSize(list, 0), text(row(list, 1), R.id.sticker_pack_filesize));
    }

    @Test
    public void wideScreenKeepsFivePreviewColumns() {
        // A 1000dp width gives room for five preview columns.
        RuntimeEnvironment.setQualifiers("w1000dp");
        StickerPackListActivity list = openList();
        LinearLayout previews = row(list, 0).findViewById(R.id.sticker_packs_list_item_image_list);
        int size = list.getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        float density = list.getResources().getDisplayMetrics().density;
        // With five columns the spare width is spread over four gaps, less each image's 4dp margins.
        int expected = (int) (4 * density) + (previews.getMeasuredWidth() - 5 * size) / 4 - (int) (8 * density);
        // The row is looked up again each round because it may not exist yet while the list lays
        // out. For example, at density 1 with a 1000 px row and 100 px images, the expected margin
        // is 4 + 125 - 8 = 121.
        idleUntil(() -> {
            View image = row(list, 0) == null ? null : ((LinearLayout) row(list, 0).findViewById(R.id.sticker_packs_list_item_image_list)).getChildAt(0);
            return image != null && ((LinearLayout.LayoutParams) image.getLayoutParams()).rightMargin == expected;
        });
    }

    @Test
    public void menuOpensAboutAndRateAndBackAsksForARating() {
        StickerPackListActivity list = openList();
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar148)).getMenu();
        assertTrue(menu.findItem(R.id.action_about).isVisible());
        assertTrue(menu.findItem(R.id.action_rate).isVisible());
        // About opens a view intent for the privacy page, and Rate opens the app's market page.
        list.onOptionsItemSelected(menu.findItem(R.id.action_about));
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("http://stickers.example/sticker_privacy/", about.getDataString());
        list.onOptionsItemSelected(menu.findItem(R.id.action_rate));
        assertEquals("market://details?id=com.ralnodor.foodstickers", shadowOf(app).getNextStartedActivity().getDataString());

        // Back press shows a rating dialog instead of leaving. "Rate us" dismisses it and opens
        // the market page while the list stays open. A second back press followed by "Later"
        // finishes the activity.
        list.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.btnRateUs).performClick();
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=com.ralnodor.foodstickers", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(list.isFinishing());

        list.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLater).performClick();
        assertTrue(list.isFinishing());
    }
}
