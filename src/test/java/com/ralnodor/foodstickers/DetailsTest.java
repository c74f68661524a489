package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.foodstickers.activity.StickerPackDetailsActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.WhitelistChecker;

/** Job 7: a pack's details screen, and the added state that WhatsApp's whitelist gives. */
public class DetailsTest extends AppTestCase {

    private StickerPackDetailsActivity openDetails(StickerPackListActivity list, int position) {
        row(list, position).performClick();
        Intent intent = nextStarted(StickerPackDetailsActivity.class);
        assertEquals(position, intent.getIntExtra("position", -1));
        return Robolectric.buildActivity(StickerPackDetailsActivity.class, intent).setup().get();
    }

    private static boolean shown(StickerPackDetailsActivity details, int id) {
        return details.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private WhitelistProvider installWhatsApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return Robolectric.setupContentProvider(WhitelistProvider.class, packageName + ".provider.sticker_whitelist_check");
    }

    @Test
    public void detailsShowThePackAndItsAlbumLessTheTrayAndDownloadIt() throws Exception {
        StickerPackDetailsActivity details = openDetails(openList(), 1);
        assertEquals("Sweet Treats", ((TextView) details.findViewById(R.id.pack_name)).getText().toString());
        assertEquals("Chef", ((TextView) details.findViewById(R.id.author)).getText().toString());
        RecyclerView grid = details.findViewById(R.id.rvStickerList);
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        idleUntil(() -> shown(details, R.id.tvDownload));
        assertFalse(shown(details, R.id.tvWhatsApp));

        details.findViewById(R.id.add_to_whatsapp_button).performClick();
        idleUntil(() -> "Stickers ready to add on WhatsApp".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(new File(packsRoot, "contents.json").toPath())).contains("\"identifier\": \"sweets\""));
        idleUntil(() -> shown(details, R.id.tvWhatsApp) && !shown(details, R.id.tvDownload));
    }

    @Test
    public void packAddedToWhatsAppShowsAsAdded() {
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
        assertFalse(WhitelistChecker.isWhitelisted(app, "sweets"));
        installWhatsApp(WhitelistChecker.CONSUMER_PACKAGE).added.add("sweets");
        WhitelistProvider business = installWhatsApp(WhitelistChecker.BUSINESS_PACKAGE);
        assertFalse(WhitelistChecker.isWhitelisted(app, "sweets"));
        business.added.add("sweets");
        assertTrue(WhitelistChecker.isWhitelisted(app, "sweets"));
        assertFalse(WhitelistChecker.isWhitelisted(app, "fruits"));
    }
}
