/*
 * Loads contents.json from the packs folder into one shared list of StickerPackData and answers
 * queries and file requests from it. query and openFile both go through getStickerPacks, which
 * loads the list on first use, and refreshStickerPacks replaces the list whenever it is called.
 * MATCHER sorts each URI into one of four codes, and every answer is built fresh, either as a
 * MatrixCursor or as a read-only file descriptor. Nothing is ever written: insert, update and
 * delete throw.
 */
package com.ralnodor.foodstickers.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.ralnodor.foodstickers.model.StickerData;
import com.ralnodor.foodstickers.model.StickerPackData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PackPreferences;

/**
 * Serves the downloaded packs recorded in contents.json, and their files, to WhatsApp:
 * metadata (every pack), metadata/&lt;identifier&gt; (one pack), stickers/&lt;identifier&gt; (its
 * stickers) and stickers_asset/&lt;identifier&gt;/&lt;file&gt; (a file of the pack folder).
 */
public class StickerContentProvider extends ContentProvider {

    /**
     * WhitelistChecker sends this string as the authority query parameter, and the tests expect it
     * as the add intent's sticker_pack_authority extra.
     */
    public static final String AUTHORITY = "com.ralnodor.foodstickers.stickercontentprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY + "/metadata");

    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // The asset pattern has exactly three segments, and openFile reads them by index: 1 is the
        // pack identifier and 2 is the file name.
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    /**
     * The column order must match the value order of query's addRow, so add or move a column in
     * both places together.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "android_play_store_link", "ios_app_download_link"};

    /**
     * Shared by every instance: refreshStickerPacks on an instance the app makes is seen by the one
     * the system created from the manifest. Null until first read.
     */
    private static volatile List<StickerPackData> stickerPacks;

    /**
     * Null on an instance built with the no-argument constructor until the system calls onCreate;
     * packsFolder needs it.
     */
    private Context context;

    public StickerContentProvider() {
    }

    /**
     * For an instance the app builds itself, where the system does not call onCreate: the given
     * context stands in for getContext().
     */
    public StickerContentProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        return true;
    }

    private File packsFolder() {
        // appDataDirectory is joined to the package name with no separator, so it has to end in
        // one; in the tests this gives
        // appDataDirectory/com.ralnodor.foodstickers/FoodWhatsAppStickers.
        return new File(PackPreferences.appDataDirectory + context.getPackageName() + File.separator + "FoodWhatsAppStickers");
    }

    /**
     * Reads contents.json again; a missing or empty file gives no packs.
     */
    public void refreshStickerPacks() {
        File contents = new File(packsFolder(), "contents.json");
        List<StickerPackData> packs = new ArrayList<>();
        try {
            // The buffer stays empty when the file is missing, so a missing file and an empty one
            // both reach the blank-text check below.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (contents.exists()) {
                try (InputStream in = new FileInputStream(contents)) {
                    byte[] buffer = new byte[16384];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        bytes.write(buffer, 0, read);
                    }
                }
            }
            String text = bytes.toString("UTF-8");
            // Text made only of whitespace counts as empty and leaves packs empty, instead of
            // failing in the JSON parser.
            if (!text.trim().isEmpty()) {
                JSONObject document = new JSONObject(text);
                JSONArray packArray = document.getJSONArray("sticker_packs");
                for (int i = 0; i < packArray.length(); i++) {
                    JSONObject pack = packArray.getJSONObject(i);
                    // identifier, name, publisher, tray_image_file, stickers, emojis and
                    // image_file are required: getString and getJSONArray throw JSONException when
                    // one is missing, and the whole read fails. The publisher links are optional
                    // and become empty strings.
                    StickerPackData data = new StickerPackData(pack.getString("identifier"), pack.getString("name"),
                            pack.getString("publisher"), pack.getString("tray_image_file"), pack.optString("publisher_email"),
                            pack.optString("publisher_website"), pack.optString("privacy_policy_website"),
                            pack.optString("license_agreement_website"));
                    data.setAndroidPlayStoreLink(document.optString("android_play_store_link"));
                    data.setIosAppStoreLink(document.optString("ios_app_store_link"));
                    List<StickerData> stickers = new ArrayList<>();
                    JSONArray stickerArray = pack.getJSONArray("stickers");
                    for (int j = 0; j < stickerArray.length(); j++) {
                        JSONObject sticker = stickerArray.getJSONObject(j);
                        JSONArray emojiArray = sticker.getJSONArray("emojis");
                        List<String> emojis = new ArrayList<>();
                        for (int k = 0; k < emojiArray.length(); k++) {
                            emojis.add(emojiArray.getString(k));
                        }
                        // Sizes are not read here, so every StickerData keeps size 0.
                        stickers.add(new StickerData(sticker.getString("image_file"), emojis));
                    }
                    data.setStickers(stickers);
                    packs.add(data);
                }
            }
        } catch (IOException | JSONException e) {
            // Any read or parse failure is rethrown unchecked and skips the assignment below, so
            // the list loaded before stays in place.
            throw new IllegalStateException("could not read " + contents, e);
        }
        // The list is built locally and then published in one volatile write, so a reader sees
        // either the old list or the complete new one.
        stickerPacks = packs;
    }

    private List<StickerPackData> getStickerPacks() {
        // Only the first call loads the file; later changes to contents.json are seen only after
        // refreshStickerPacks runs again.
        if (stickerPacks == null) {
            refreshStickerPacks();
        }
        return stickerPacks;
    }

    private StickerPackData findPack(String identifier) {
        // A linear scan in file order: with duplicate identifiers the first pack wins, and null
        // means no pack matched.
        for (StickerPackData pack : getStickerPacks()) {
            if (pack.identifier.equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        // projection, selection and sortOrder are ignored, and every row has all PACK_COLUMNS. For
        // metadata/fruits only the pack whose identifier equals the last segment is added, and an
        // unknown identifier gives an empty cursor rather than an error.
        if (code == METADATA || code == METADATA_SINGLE_PACK) {
            MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
            for (StickerPackData pack : getStickerPacks()) {
                if (code == METADATA || pack.identifier.equals(uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                            pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite,
                            pack.licenseAgreementWebsite, pack.androidPlayStoreLink, pack.iosAppStoreLink});
                }
            }
            return cursor;
        }
        if (code == STICKERS) {
            // One row per sticker, in list order. The emojis are joined with commas, so emojis a
            // and b give "a,b" and no emojis give an empty string. An unknown pack gives an empty
            // cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            StickerPackData pack = findPack(uri.getLastPathSegment());
            if (pack != null) {
                for (StickerData sticker : pack.stickers) {
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
            return cursor;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Opens only the tray image or a sticker that the pack lists.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Only files named in contents.json for that pack are served. For example,
        // stickers_asset/fruits/fruits1.webp passes only if the fruits pack lists fruits1.webp as
        // its tray or as a sticker.
        StickerPackData pack = findPack(segments.get(1));
        String fileName = segments.get(2);
        boolean listed = pack != null && fileName.equals(pack.trayImageFile);
        // The loop stops at the first match and does not run at all when pack is null, so listed
        // stays false for an unknown pack.
        for (int i = 0; pack != null && !listed && i < pack.stickers.size(); i++) {
            listed = fileName.equals(pack.stickers.get(i).imageFileName);
        }
        if (!listed) {
            throw new FileNotFoundException("no such file in a pack: " + uri);
        }
        // pack cannot be null here, because listed is true only when a pack was found. The mode
        // argument is ignored: the file at packsFolder/<identifier>/<fileName> is always opened
        // read-only.
        return ParcelFileDescriptor.open(new File(new File(packsFolder(), pack.identifier), fileName), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // The type is chosen by extension, ignoring case. TRAY.PNG gives image/png, and
                // any other name, whatever its extension, gives image/webp.
                return uri.getLastPathSegment().toLowerCase().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
