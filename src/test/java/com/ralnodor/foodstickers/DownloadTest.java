/*
 * Downloads packs from the test server through StickerPackListActivity and follows the result onto
 * disk, into contents.json, through the StickerContentProvider, into shared preferences, and onto
 * the row and details sizes. Other tests call addPackToContents directly to show that a folder
 * without a tray is skipped and that later packs are appended in call order. Calling downloadPack
 * with a bad identifier shows that a path outside packsRoot is refused. recordedPacks rereads
 * contents.json on every call, so it always reflects the latest write.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.format.Formatter;

import com.ralnodor.foodstickers.activity.StickerPackDetailsActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;
import com.ralnodor.foodstickers.utils.StickerContentProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.StickerPack;

/** Job 5: downloading a pack into the packs folder and contents.json. */
public class DownloadTest extends AppTestCase {

    private JSONArray recordedPacks() throws Exception {
        // Fails with an exception if contents.json was never written.
        String text = new String(Files.readAllBytes(new File(packsRoot, "contents.json").toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text).getJSONArray("sticker_packs");
    }

    @Test
    public void downloadFromARowRecordsThePackAndMakesItAddable() throws Exception {
        StickerPackListActivity list = openList();
        rowButton(list, 0).performClick();
        // The toast is the only signal that the background download and its recording have
        // finished.
        idleUntil(() -> "Stickers ready to add on WhatsApp".equals(ShadowToast.getTextOfLatestToast()));

        List<String> files = Arrays.asList(new File(packsRoot, "fruits").list());
        // File.list gives no guaranteed order, so the names are sorted before they are compared.
        files.sort(null);
        assertEquals(Arrays.asList("fruits1.webp", "fruits2.webp", "fruits3.webp", "tray_fruits.png"), files);
        JSONObject pack = recordedPacks().getJSONObject(0);
        assertEquals(1, recordedPacks().length());
        assertEquals("fruits", pack.getString("identifier"));
        assertEquals("Fresh Fruits", pack.getString("name"));
        assertEquals("tray_fruits.png", pack.getString("tray_image_file"));
        assertEquals(3, pack.getJSONArray("stickers").length());
        try (Cursor metadata = app.getContentResolver().query(StickerContentProvider.AUTHORITY_URI, null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals("fruits", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_identifier")));
        }
        try (Cursor stickers = app.getContentResolver().query(Uri.parse("content://" + StickerContentProvider.AUTHORITY + "/stickers/fruits"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
        }
        // The download also saves the pack list as JSON under the key "MyObject" in the "Food
        // StickersPreferences" file. The empty default makes the contains check fail if nothing
        // was saved.
        String saved = app.getSharedPreferences("Food StickersPreferences", Context.MODE_PRIVATE).getString("MyObject", "");
        assertTrue(saved, saved.contains("\"identifier\":\"fruits\""));
        // Once downloaded, the row button switches from the download icon to the add icon.
        idleUntil(() -> icon(rowButton(list, 0)) == R.drawable.sticker_3rdparty_add);

        // The size counts only the .webp stickers and leaves out the tray, so the row and the
        // details screen must both show this formatted value.
        long stickerBytes = 0;
        for (String file : files) {
            stickerBytes += file.endsWith(".webp") ? new File(packsRoot, "fruits/" + file).length() : 0;
        }
        String size = Formatter.formatShortFileSize(list, stickerBytes);
        idleUntil(() -> size.equals(text(row(list, 0), R.id.sticker_pack_filesize)));
        // Row 1 was never downloaded, so its size formats as 0.
        assertEquals(Formatter.formatShortFileSize(list, 0), text(row(list, 1), R.id.sticker_pack_filesize));
        row(list, 0).performClick();
        StickerPackDetailsActivity details = Robolectric.buildActivity(StickerPackDetailsActivity.class, nextStarted(StickerPackDetailsActivity.class)).setup().get();
        assertEquals(size, text(details.getWindow().getDecorView(), R.id.pack_size));
    }

    @Test
    public void contentsTakesAPackWithATrayAndAppendsLaterOnesBeforeTheEnd() throws Exception {
        StickerPackListActivity list = openList();
        File contents = new File(packsRoot, "contents.json");
        File plain = pack("plain", "a.webp");
        // The plain folder has no tray image, so nothing is recorded. A length of 0 holds whether
        // contents.json is missing or empty.
        list.addPackToContents(list, "plain", plain.toString(), list.stickerPackList.get(0), "none");
        assertEquals(0, contents.length());

        // Both folders have a tray, so both are appended in call order. The name comes from the
        // StickerPack passed in, and the sticker count comes from the folder's webp files, so two
        // has b and c and the tray is not counted.
        list.addPackToContents(list, "one", pack("one", "tray.png", "a.webp").toString(), list.stickerPackList.get(0), "none");
        list.addPackToContents(list, "two", pack("two", "tray.png", "b.webp", "c.webp").toString(), list.stickerPackList.get(1), "none");
        JSONArray packs = recordedPacks();
        assertEquals(2, packs.length());
        assertEquals("one", packs.getJSONObject(0).getString("identifier"));
        assertEquals("two", packs.getJSONObject(1).getString("identifier"));
        assertEquals("Sweet Treats", packs.getJSONObject(1).getString("name"));
        assertEquals(2, packs.getJSONObject(1).getJSONArray("stickers").length());
    }

    /**
     * Each file's content is its own name, so every file is small and not empty.
     */
    private File pack(String identifier, String... names) throws IOException {
        File folder = new File(packsRoot, identifier);
        folder.mkdirs();
        for (String name : names) {
            Files.write(new File(folder, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    @Test
    public void downloadIsRefusedOutsideThePacksFolderOrWithoutNetwork() {
        StickerPackListActivity list = openList();
        StickerPack escaping = list.stickerPackList.get(0);
        // The identifier "../x" would resolve to a folder next to packsRoot; downloadPack returns
        // false and creates nothing there.
        assertFalse(list.downloadPack(list, escaping, list.stickerPackList, "../x", "list"));
        assertFalse(new File(packsRoot.getParentFile(), "x").exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the row click gives the "No Internet" toast and never creates
        // the pack folder.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        rowButton(list, 0).performClick();
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(packsRoot, "fruits").exists());
    }

    @Test
    public void failedDownloadDismissesTheDialogAndWritesNothing() {
        StickerPackListActivity list = openList();
        // Removing the served pack files under content makes the download request fail.
        delete(new File(content, "packs/fruits"));
        rowButton(list, 0).performClick();
        // The progress dialog appears before the request and must be dismissed on failure, leaving
        // neither the folder nor contents.json.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> !progress.isShowing());
        assertFalse(new File(packsRoot, "fruits").exists());
        assertFalse(new File(packsRoot, "contents.json").exists());
    }
}
