/*
 * Starts MainActivity, which asks for both storage permissions with request code 101. When they
 * are granted, it fetches the pack index and a preview album from the test server, then starts
 * StickerPackListActivity with the packs, the preview URLs and a per-pack preview map as
 * serializable extras. The tests cover the granted path, denial with a rationale, and failure of
 * either fetch. Each failure must dismiss the progress dialog, show a toast, and start no list.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralnodor.foodstickers.activity.MainActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.StickerPack;

/** Job 3: the main screen asks for storage, fetches the pack index and the previews. */
public class MainActivityTest extends AppTestCase {

    /**
     * The order matters: it is compared, as a list, with the permissions the activity requested.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    @SuppressWarnings("unchecked")
    public void grantedStorageOpensTheListWithPacksAndPreviews() {
        // Granting before setup sends the activity straight to the fetch; nextStarted then waits
        // for the list to start.
        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = nextStarted(StickerPackListActivity.class);

        ArrayList<StickerPack> packs = (ArrayList<StickerPack>) intent.getSerializableExtra("StickerPackList");
        assertEquals(2, packs.size());
        assertEquals("fruits", packs.get(0).getIdentifier());
        assertEquals("Sweet Treats", packs.get(1).getName());
        assertEquals("tray_sweets.png", packs.get(1).getTrayImageFile());
        assertEquals("222", packs.get(1).getAlbumId());
        assertTrue(packs.get(1).getZipUrl().endsWith("/zips/sweets.zip"));
        ArrayList<String> previews = (ArrayList<String>) intent.getSerializableExtra("StickerListpng");
        assertEquals(2, previews.size());
        // Each preview URL ends with the album path and the pack's png name.
        assertTrue(previews.get(1).endsWith("/929668820226894/sweets.png"));
        HashMap<String, ArrayList<String>> byPack = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra("StickerList");
        // The map entry for fruits holds the same preview list as the flat extra.
        assertEquals(previews, byPack.get("fruits"));
    }

    @Test
    public void deniedStorageWithRationaleAsksAgainOrCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, first.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(first.requestedPermissions));
        // With a rationale allowed, a denial shows the "Need Permission" dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        main.onRequestPermissionsResult(101, STORAGE, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Permission", shadowOf(dialog).getTitle());
        // The positive button dismisses the dialog and asks again, which leaves a new request
        // object behind.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());

        main.onRequestPermissionsResult(101, STORAGE, denied);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the dialog, and the activity is still not finishing
        // afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void unreadablePackIndexDismissesTheDialogAndStays() throws Exception {
        // Stopping the server makes the index fetch fail. The extra 500 ms wait shows that no list
        // is started later either.
        server.stop();
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        Loopers.idleMainUntil(() -> false, 500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadablePreviewAlbumDismissesTheDialogAndSaysSo() {
        // Deleting the album folder lets the index fetch succeed while the preview fetch fails.
        delete(new File(content, "albums/929668820226894"));
        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
