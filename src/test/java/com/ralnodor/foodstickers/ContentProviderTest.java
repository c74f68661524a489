/*
 * Writes a contents.json into packsRoot, makes the StickerContentProvider reload it, and then
 * queries the provider through the app's ContentResolver. It checks three kinds of answer:
 * metadata rows per pack, sticker rows per pack, and raw file bytes. It also checks what
 * StickerProviderReader builds from those queries. The record step must run before any query,
 * because the provider serves only what refreshStickerPacks last loaded from disk.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.ralnodor.foodstickers.model.StickerPackData;
import com.ralnodor.foodstickers.utils.StickerContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import unnamed.StickerProviderReader;

/** Job 9: the content provider WhatsApp reads, and the app's reader of it. */
public class ContentProviderTest extends AppTestCase {

    /**
     * A format template in which %s becomes the identifier, so the same pack can be recorded under
     * any name or twice. It lists a.webp with emojis x and y and b.webp with z, and it leaves the
     * optional links empty.
     */
    private static final String PACK = "{\"identifier\": \"%s\",\"name\":\"Fresh Fruits\",\"publisher\":\"Chef\",\"tray_image_file\":\"tray.png\","
            + "\"publisher_email\":\"\",\"publisher_website\":\"\",\"privacy_policy_website\":\"\",\"license_agreement_website\":\"\","
            + "\"stickers\":[{\"image_file\":\"a.webp\",\"emojis\": [\"x\",\"y\"]},{\"image_file\":\"b.webp\",\"emojis\": [\"z\"]}]}";

    /** Writes contents.json in the shape BaseActivity writes it and has the provider read it again. */
    private void record(String packs) throws IOException {
        packsRoot.mkdirs();
        // Wraps the comma-joined pack objects in the top-level document; passing an empty string
        // gives an empty sticker_packs array.
        String document = "{\"android_play_store_link\": \"play\",\"ios_app_store_link\": \"ios\",\"sticker_packs\": [" + packs + "]}";
        Files.write(new File(packsRoot, "contents.json").toPath(), document.getBytes(StandardCharsets.UTF_8));
        // A fresh provider over app rereads the file, and the later resolver queries see exactly
        // these packs.
        new StickerContentProvider(app).refreshStickerPacks();
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + StickerContentProvider.AUTHORITY + "/" + path);
    }

    private static int count(ContentResolver resolver, String path) {
        // The try block closes the cursor; the caller gets only the row count.
        try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void providerServesPacksStickersAndTheirFiles() throws Exception {
        File folder = new File(packsRoot, "fruits");
        folder.mkdirs();
        // extra.webp is written to disk but is not listed in the pack, so the provider has a real
        // file it must still refuse to serve.
        for (String name : new String[]{"tray.png", "a.webp", "b.webp", "extra.webp"}) {
            Files.write(new File(folder, name).toPath(), ("bytes of " + name).getBytes(StandardCharsets.UTF_8));
        }
        record(String.format(PACK, "fruits"));
        ContentResolver resolver = app.getContentResolver();

        // The bare authority URI returns one metadata row for each recorded pack, with the store
        // links taken from the top-level document.
        try (Cursor metadata = resolver.query(StickerContentProvider.AUTHORITY_URI, null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals(1, metadata.getCount());
            assertEquals("Fresh Fruits", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals("play", metadata.getString(metadata.getColumnIndexOrThrow("android_play_store_link")));
            assertEquals("ios", metadata.getString(metadata.getColumnIndexOrThrow("ios_app_download_link")));
        }
        assertEquals(1, count(resolver, "metadata/fruits"));
        // An unknown identifier yields an empty cursor rather than an exception.
        assertEquals(0, count(resolver, "metadata/sweets"));
        try (Cursor stickers = resolver.query(uri("stickers/fruits"), null, null, null, null)) {
            assertEquals(2, stickers.getCount());
            assertTrue(stickers.moveToFirst());
            assertEquals("a.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            // The emoji array is joined with commas, so ["x","y"] is read back as "x,y".
            assertEquals("x,y", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        assertArrayEquals("bytes of b.webp".getBytes(StandardCharsets.UTF_8), StickerProviderReader.readAssetBytes("fruits", "b.webp", resolver));
        // The file exists on disk, yet opening it fails because only files named in the pack are
        // served.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(StickerProviderReader.buildAssetUri("fruits", "extra.webp")));

        List<StickerPackData> packs = StickerProviderReader.fetchStickerPacks(app);
        assertEquals(2, packs.get(0).stickers.size());
        // totalSize adds only the listed sticker files: each "bytes of ?.webp" text is 15 bytes,
        // so the sum is 30, and tray.png and extra.webp add nothing.
        assertEquals("bytes of a.webp".length() + "bytes of b.webp".length(), packs.get(0).totalSize);
    }

    @Test
    public void readerRefusesRepeatedIdentifiersAndNoPacks() throws Exception {
        // The provider loads both copies of the same identifier, but the reader rejects the pair
        // with a "should be unique" message.
        record(String.format(PACK, "fruits") + "," + String.format(PACK, "fruits"));
        IllegalStateException repeated = assertThrows(IllegalStateException.class, () -> StickerProviderReader.fetchStickerPacks(app));
        assertTrue(repeated.getMessage().contains("should be unique"));

        // With no packs, the reader throws and the provider's metadata query returns zero rows.
        record("");
        assertThrows(RuntimeException.class, () -> StickerProviderReader.fetchStickerPacks(app));
        assertEquals(0, count(app.getContentResolver(), "metadata"));
    }
}
