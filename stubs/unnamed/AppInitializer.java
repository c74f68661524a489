package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network's start call (Facebook Audience Network's initialiser). There is no
 * ad service here: it only logs that it ran.
 */
public class AppInitializer {

    public static void initialize(Context context) {
        Log.i("AppInitializer", "ad network initialised for " + context.getPackageName());
    }
}
