/*
 * Stores ad configuration strings in the app's private SharedPreferences. Each setter writes one
 * string under a fixed key, and the getter with the same key reads it back, returning an empty
 * string when nothing was stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsPreferences {

    SharedPreferences preferences;

    public AdsPreferences(Context context){
        // Every instance opens the same preference file, named after the package, so a value set
        // through one instance is read back through any other.
        preferences = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
    }

    public void setFbBannerId(String key) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        preferences.edit().putString("fbbannerid", key).apply();
    }
    public void setFbInterstitialId(String key) {

        preferences.edit().putString("fbintertialid", key).apply();
    }
    public String getFbInterstitialId() {

        // The key must match the literal in setFbInterstitialId exactly, or the getter falls back
        // to "".
        return preferences.getString("fbintertialid", "");
    }
    public void setFbNativeId(String key) {

        preferences.edit().putString("fbnative", key).apply();
    }
    public String getFbNativeId() {

        return preferences.getString("fbnative", "");
    }
    public void setAppId(String key) {
        preferences.edit().putString("appid", key).apply();
    }
    public String getAppId() {

        return preferences.getString("appid", "");
    }
    public void setBannerId(String key) {

        preferences.edit().putString("bannerid", key).apply();
    }
    public String getBannerId() {

        return preferences.getString("bannerid", "");
    }
    public void setInterstitialId(String key) {

        preferences.edit().putString("intertialid", key).apply();
    }
    public String getInterstitialId() {

        return preferences.getString("intertialid", "");
    }

    public void setAdsStatus(String key) {

        // The status is kept as a free-form string, and an unset status reads back as "".
        preferences.edit().putString("AdsStaus", key).apply();
    }
    public String getAdsStatus() {

        return preferences.getString("AdsStaus", "");
    }
}
