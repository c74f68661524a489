/*
 * Walks from StickerPackListActivity rows into StickerPackDetailsActivity and checks the details
 * screen against the test server's packs, including the download that the add button triggers.
 * openDetails clicks a row, checks that the started intent carries that row's position, and builds
 * the details activity from the same intent. installWhatsApp registers a fake package together
 * with a WhitelistProvider at that package's whitelist authority. The contents of that provider's
 * added set then decide what WhitelistChecker and both screens report as added.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.foodstickers.activity.StickerPackDetailsActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.WhitelistChecker;

/** Job 7: a pack's details screen, and the added state that WhatsApp's whitelist gives. */
public class DetailsTest extends AppTestCase {

    private StickerPackDetailsActivity openDetails(StickerPackListActivity list, int position) {
        // The click only records an intent; nextStarted fetches it, and the activity is then built
        // by hand from it.
        row(list, position).performClick();
        Intent intent = nextStarted(StickerPackDetailsActivity.class);
        // The -1 default makes a missing extra fail the check instead of passing as position 0.
        assertEquals(position, intent.getIntExtra("position", -1));
        return Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get();
    }

    private static boolean shown(StickerPackDetailsActivity details, int id) {
        return details.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Both the package and its provider are needed for a pack to count as added. The provider is
     * returned so that a test can put identifiers in its added set.
     */
    private WhitelistProvider installWhatsApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The authority is the package name plus a fixed suffix, so the consumer and business
        // packages each get their own whitelist.
        return Robolectric.setupContentProvider(WhitelistProvider.class, packageName + ".provider.sticker_whitelist_check");
    }

    @Test
    public void detailsShowThePackAndItsAlbumLessTheTrayAndDownloadIt() throws Exception {
        StickerPackDetailsActivity details = openDetails(openList(), 1);
        assertEquals("Sweet Treats", ((TextView) details.findViewById(R.id.pack_name)).getText().toString());
        assertEquals("Chef", ((TextView) details.findViewById(R.id.author)).getText().toString());
        RecyclerView grid = details.findViewById(R.id.rvStickerList);
        idleUntil(() -> grid.getAdapter() != null);
        // The Sweet Treats album without its tray gives three grid items.
        assertEquals(3, grid.getAdapter().getItemCount());
        // While the pack is not on disk, the download label shows and the WhatsApp label stays
        // hidden.
        idleUntil(() -> shown(details, R.id.tvDownload));
        assertFalse(shown(details, R.id.tvWhatsApp));

        // Adding a pack that is not yet downloaded downloads it first. The toast marks the end of
        // the download, after which contents.json holds the pack and the two labels swap.
        details.findViewById(R.id.add_to_whatsapp_button).performClick();
        idleUntil(() -> "Stickers ready to add on WhatsApp".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(new File(packsRoot, "contents.json").toPath())).contains("\"identifier\": \"sweets\""));
        idleUntil(() -> shown(details, R.id.tvWhatsApp) && !shown(details, R.id.tvDownload));
    }

    @Test
    public void unreachableAlbumLeavesTheGridEmptyAndTheNotAddedDialogOutlivesARotation() throws Exception {
        StickerPackListActivity list = openList();
        // Stopping the server before the click makes the album request fail.
        server.stop();
        row(list, 1).performClick();
        ActivityController<StickerPackDetailsActivity> controller = Robolectric.buildActivity(StickerPackDetailsActivity.class, nextStarted(StickerPackDetailsActivity.class)).setup();
        // The condition never holds, so this simply runs the looper for 500 ms to let any late
        // callback land; the adapter must still be null afterwards.
        Loopers.idleMainUntil(() -> false, 500);
        assertNull(((RecyclerView) controller.get().findViewById(R.id.rvStickerList)).getAdapter());

        // Delivers a cancelled result for request code 200, which raises the not-added dialog. The
        // pending transaction is committed before recreate so that the fragment is part of the
        // saved state.
        controller.get().onActivityResult(200, Activity.RESULT_CANCELED, null);
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // recreate stands in for a rotation. The dialog fragment must come back under its tag and
        // still carry the update-WhatsApp message.
        StickerPackDetailsActivity details = controller.recreate().get();
        details.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added")).getDialog();
        assertEquals(details.getString(R.string.add_pack_fail_prompt_update_whatsapp), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void packAddedToWhatsAppShowsAsAdded() {
        // The consumer whitelist lists sweets and the sweets folder exists, so row 1 shows the
        // added icon while row 0 still offers a download.
        installWhatsApp(WhitelistChecker.CONSUMER_PACKAGE).added.add("sweets");
        assertTrue(new File(packsRoot, "sweets").mkdirs());
        StickerPackListActivity list = openList();
        idleUntil(() -> icon(rowButton(list, 1)) == R.drawable.sticker_3rdparty_added);
        assertEquals(R.drawable.ic_download, icon(rowButton(list, 0)));

        StickerPackDetailsActivity details = openDetails(list, 1);
        idleUntil(() -> shown(details, R.id.already_added_text));
        assertFalse(shown(details, R.id.add_to_whatsapp_button));
    }

    @Test
    public void packCountsAsAddedOnlyWhenEveryInstalledWhatsAppHasIt() {
        // With no WhatsApp package installed, the pack is not whitelisted.
        assertFalse(WhitelistChecker.isWhitelisted(app, "sweets"));
        installWhatsApp(WhitelistChecker.CONSUMER_PACKAGE).added.add("sweets");
        WhitelistProvider business = installWhatsApp(WhitelistChecker.BUSINESS_PACKAGE);
        // The business app is installed without sweets, so the pack is still not whitelisted even
        // though the consumer app lists it; adding it to the business app too makes the answer
        // true.
        assertFalse(WhitelistChecker.isWhitelisted(app, "sweets"));
        business.added.add("sweets");
        assertTrue(WhitelistChecker.isWhitelisted(app, "sweets"));
        assertFalse(WhitelistChecker.isWhitelisted(app, "fruits"));
    }
}
