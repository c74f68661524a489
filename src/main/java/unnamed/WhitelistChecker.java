/*
 * Decides whether a pack is added by asking the whitelist provider of each installed WhatsApp
 * package in turn. isWhitelisted walks the two package names, skips any that isPackageInstalled
 * rejects, asks isWhitelistedIn about the rest, and stops at the first no.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.ralnodor.foodstickers.utils.StickerContentProvider;

/**
 * Asks the installed WhatsApp apps, through their whitelist providers, whether a pack is added.
 */
public class WhitelistChecker {

    public static final String CONSUMER_PACKAGE = "com.whatsapp";
    public static final String BUSINESS_PACKAGE = "com.whatsapp.w4b";

    /**
     * True when the package is installed and enabled.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // A disabled app counts as not installed, so its provider is never asked.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when every installed WhatsApp reports the pack as added; false when none is
     * installed.
     */
    public static boolean isWhitelisted(Context context, String identifier) {
        boolean anyInstalled = false;
        // Example: if the consumer app is installed and answers 1 and the business app is not
        // installed, the result is true. If both are installed and the business app answers 0, the
        // result is false.
        for (String packageName : new String[]{CONSUMER_PACKAGE, BUSINESS_PACKAGE}) {
            if (isPackageInstalled(packageName, context.getPackageManager())) {
                anyInstalled = true;
                if (!isWhitelistedIn(context, packageName, identifier)) {
                    return false;
                }
            }
        }
        return anyInstalled;
    }

    private static boolean isWhitelistedIn(Context context, String packageName, String identifier) {
        Uri uri = new Uri.Builder().scheme("content").authority(packageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", identifier)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor, an empty cursor or a result other than 1 all count as not added, and
            // getColumnIndexOrThrow throws when there is no result column. try-with-resources
            // closes the cursor.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
