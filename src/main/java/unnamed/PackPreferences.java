/*
 * Static helpers shared across the app: typed preference storage, Gson persistence of the sticker
 * pack list, one progress dialog, and a network check. Each preference method looks up the
 * preference file from the given context and stores it in the static field, so no setup call is
 * needed first. The dialog reference is also static, so showProgressDialog and
 * dismissProgressDialog pair up across callers. The public static fields are process-wide mutable
 * state that any class can read or change.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.foodstickers.R;
import com.ralnodor.foodstickers.model.StickerPackData;

import java.util.ArrayList;

public class PackPreferences {

    /**
     * Computed once at class load. With an external storage root of /sdcard it becomes
     * "/sdcard/Android/data/".
     */
    public static final String appDataDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
    /**
     * Only one dialog is tracked. A second showProgressDialog overwrites the reference, and the
     * first dialog can no longer be dismissed through this class.
     */
    private static ProgressDialog progressDialog;
    private static SharedPreferences preferences;
    public static boolean enabled = true;
    public static int counter = 0,stickerIndex;
    public static String label = "";
    public static String message = "";
    public static int value = 0;

    public static void saveBoolean(Context context, String key, Boolean value) {
        // The file name comes from the app_name string resource, so changing that resource points
        // every method at a new, empty preference file.
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "Preferences", Context.MODE_PRIVATE);
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static void saveInt(Context context, String key, int value) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "Preferences", Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return preferences.getInt(key, 0);
    }

    public static void saveStickerPacks(Context context, ArrayList<StickerPackData> stickerPacks) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // The whole list becomes one JSON string under "MyObject", replacing any list saved
        // before.
        String json = gson.toJson(stickerPacks);
        editor.putString("MyObject", json);
        editor.apply();
    }

    public static ArrayList<StickerPackData> loadStickerPacks(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "Preferences", Context.MODE_PRIVATE);
        // This is null when no list was ever saved. Gson returns null for null input, so callers
        // get null rather than an empty list.
        String json = preferences.getString("MyObject", null);
        Gson gson = new Gson();
        // The TypeToken subclass carries the generic element type past erasure, so Gson builds
        // StickerPackData objects instead of generic maps.
        return gson.fromJson(json, new StickerPackListType().getType());
    }

    public static void showProgressDialog(Activity activity, String message) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // A non-cancelable dialog ignores the back button, so only dismissProgressDialog can close
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        // Guards both the never-shown case (null) and a dialog that is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network. A network that is still
        // connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Carries the generic list type for deserialization
    static class StickerPackListType extends TypeToken<ArrayList<StickerPackData>> {
    }
}
