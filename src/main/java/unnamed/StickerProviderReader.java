/*
 * Loads sticker packs and their stickers from the app's content provider. fetchStickerPacks
 * queries pack rows and parseStickerPacks turns each row into a StickerPackData. The identifiers
 * are then checked for uniqueness and the list for non-emptiness. Only after that, each pack gets
 * its stickers from queryStickers, with sizes measured by readAssetBytes, and is passed to
 * StickerPackPreparer.prepare. The Uri builders produce the stickers and stickers_asset paths used
 * by those queries. Problems with the whole set surface as IllegalStateException, while an
 * unreadable individual sticker is skipped.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralnodor.foodstickers.model.StickerData;
import com.ralnodor.foodstickers.model.StickerPackData;
import com.ralnodor.foodstickers.utils.StickerContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class StickerProviderReader {

    public static ArrayList<StickerPackData> fetchStickerPacks(Context context) throws IllegalStateException {
        Cursor query = context.getContentResolver().query(StickerContentProvider.AUTHORITY_URI, null, null, null, null);
        // A null cursor aborts the whole load before any parsing.
        if (query == null) {
            throw new IllegalStateException("could not fetch from content provider, " + "com.ralnodor.foodstickers.christmasstickercontentprovider");
        }
        HashSet<String> set = new HashSet<>();
        // The cursor is fully parsed into objects before it is closed, so nothing below reads from
        // it.
        ArrayList<StickerPackData> list = parseStickerPacks(query);
        query.close();
        Iterator<StickerPackData> it = list.iterator();
        // The loop ends only by throwing or returning. Each pass either checks one pack or, once
        // the iterator is exhausted, runs the final checks.
        while (true) {
            if (it.hasNext()) {
                StickerPackData next = it.next();
                // For identifiers "1", "2", "1", the third pack is found in the set and the load
                // fails.
                if (set.contains(next.identifier)) {
                    throw new IllegalStateException("sticker pack identifiers should be unique, there are more than one pack with identifier:" + next.identifier);
                }
                set.add(next.identifier);
            } else if (list.isEmpty()) {
                throw new IllegalStateException("There should be at least one sticker pack in the app");
            } else {
                for (StickerPackData stickerPack : list) {
                    // Stickers are fetched and packs prepared only after all identifiers pass, so
                    // a duplicate fails before any asset is read.
                    List<StickerData> fetchStickerData = fetchStickerData(context, stickerPack);
                    stickerPack.setStickers(fetchStickerData);
                    StickerPackPreparer.prepare(context, stickerPack);
                }
                return list;
            }
        }
    }

    private static List<StickerData> fetchStickerData(Context context, StickerPackData stickerPackData) {
        List<StickerData> queryStickers = queryStickers(stickerPackData.identifier, context.getContentResolver());
        for (StickerData stickerData : queryStickers) {
            try {
                // Each asset is read fully into memory just to measure its length.
                byte[] readAssetBytes = readAssetBytes(stickerPackData.identifier, stickerData.imageFileName, context.getContentResolver());
                // An empty asset throws IllegalStateException, which the catch below does not
                // handle, so it aborts the whole fetch.
                if (readAssetBytes.length <= 0) {
                    throw new IllegalStateException("Asset file is empty, pack: " + stickerPackData.name + ", sticker: " + stickerData.imageFileName);
                }
                stickerData.setSize(readAssetBytes.length);
            } catch (IOException | IllegalArgumentException e) {
            }
        }
        return queryStickers;
    }

    private static ArrayList<StickerPackData> parseStickerPacks(Cursor query) {
        ArrayList<StickerPackData> arrayList = new ArrayList<>();
        // Reads the first row without checking the moveToFirst result, so the caller must supply a
        // cursor with at least one row.
        query.moveToFirst();
        do {
            StickerPackData stickerPackData = new StickerPackData(query.getString(query.getColumnIndexOrThrow("sticker_pack_identifier")), query.getString(query.getColumnIndexOrThrow("sticker_pack_name")), query.getString(query.getColumnIndexOrThrow("sticker_pack_publisher")), query.getString(query.getColumnIndexOrThrow("sticker_pack_icon")), query.getString(query.getColumnIndexOrThrow("sticker_pack_publisher_email")), query.getString(query.getColumnIndexOrThrow("sticker_pack_publisher_website")), query.getString(query.getColumnIndexOrThrow("sticker_pack_privacy_policy_website")), query.getString(query.getColumnIndexOrThrow("sticker_pack_license_agreement_website")));
            // The store links are not constructor arguments and are set separately on each pack.
            stickerPackData.setAndroidPlayStoreLink(query.getString(query.getColumnIndexOrThrow("android_play_store_link")));
            stickerPackData.setIosAppStoreLink(query.getString(query.getColumnIndexOrThrow("ios_app_download_link")));
            arrayList.add(stickerPackData);
        } while (query.moveToNext());
        return arrayList;
    }

    private static Uri buildStickersUri(String packIdentifier) {
        return new Uri.Builder().scheme("content").authority("com.ralnodor.foodstickers.stickercontentprovider").appendPath("stickers").appendPath(packIdentifier).build();
    }

    public static Uri buildAssetUri(String packIdentifier, String fileName) {
        return new Uri.Builder().scheme("content").authority("com.ralnodor.foodstickers.stickercontentprovider").appendPath("stickers_asset").appendPath(packIdentifier).appendPath(fileName).build();
    }

    private static List<StickerData> queryStickers(String packIdentifier, ContentResolver contentResolver) {
        // Only the file name and emoji columns are requested, and those are the only columns read
        // below.
        Cursor query = contentResolver.query(buildStickersUri(packIdentifier), new String[]{"sticker_file_name", "sticker_emoji"}, null, null, null);
        ArrayList<StickerData> arrayList = new ArrayList<>();
        // A null or empty result gives an empty list, so the pack ends up with no stickers rather
        // than an error.
        if (query == null || query.getCount() <= 0) {
            if (query != null) {
                query.close();
            }
            return arrayList;
        }
        query.moveToFirst();
        do {
            // Emoji are split on commas, so "x,y" becomes ["x", "y"]. Arrays.asList gives a
            // fixed-size list, and a null emoji value would throw here.
            arrayList.add(new StickerData(query.getString(query.getColumnIndexOrThrow("sticker_file_name")), Arrays.asList(query.getString(query.getColumnIndexOrThrow("sticker_emoji")).split(","))));
        } while (query.moveToNext());
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    public static byte[] readAssetBytes(String packIdentifier, String fileName, ContentResolver contentResolver) throws IOException {
        // Try-with-resources closes both streams on every exit path. openInputStream itself throws
        // FileNotFoundException, an IOException, when the asset cannot be opened.
        try (InputStream openInputStream = contentResolver.openInputStream(buildAssetUri(packIdentifier, fileName));
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            if (openInputStream == null) {
                throw new IOException("cannot read sticker asset:" + packIdentifier + "/" + fileName);
            }
            // Reads in 16 KB chunks, so a 40,000-byte asset takes reads of 16384, 16384 and 7232
            // bytes. A read may return fewer bytes, and only the count returned is copied.
            byte[] buffer = new byte[16384];
            while (true) {
                int read = openInputStream.read(buffer, 0, buffer.length);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return byteArrayOutputStream.toByteArray();
        }
    }
}
