/*
 * Exercises the static helpers directly. BroadcastUtils is checked for matching a receiver against
 * an intent's action. PackPreferences is checked for reading network state from
 * ConnectivityManager, for showing and dismissing a progress dialog, and for saving and loading
 * the StickerPackData list.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ralnodor.foodstickers.model.StickerPackData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BroadcastUtils;
import unnamed.PackPreferences;

/** Job 10: the public helpers. */
public class HelpersTest extends AppTestCase {

    @Test
    public void broadcastReceiversNetworkAndProgressDialog() {
        Intent intent = new Intent("com.ralnodor.foodstickers.PACK_READY");
        // The result is false until a receiver component exists with a filter for the intent's
        // action.
        assertFalse(BroadcastUtils.hasBroadcastReceivers(app, intent));
        ComponentName receiver = new ComponentName(app, "com.ralnodor.foodstickers.PackReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(intent.getAction()));
        assertTrue(BroadcastUtils.hasBroadcastReceivers(app, intent));

        assertTrue(PackPreferences.isNetworkAvailable(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A null active network counts as no network.
        assertFalse(PackPreferences.isNetworkAvailable(app));

        PackPreferences.showProgressDialog(Robolectric.buildActivity(Activity.class).setup().get(), "Loading");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The dismiss call takes no dialog, so PackPreferences keeps the dialog it showed between
        // the two calls.
        PackPreferences.dismissProgressDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void savedPackListReadsBack() {
        // The round trip must keep list order and each pack's totalSize, for example 9470 for
        // fruits and 12 for sweets.
        PackPreferences.saveStickerPacks(app, new ArrayList<>(Arrays.asList(packData("fruits", 9470), packData("sweets", 12))));
        ArrayList<StickerPackData> loaded = PackPreferences.loadStickerPacks(app);
        assertEquals(2, loaded.size());
        assertEquals("fruits", loaded.get(0).identifier);
        assertEquals(9470, loaded.get(0).totalSize);
        assertEquals("sweets", loaded.get(1).identifier);
        assertEquals(12, loaded.get(1).totalSize);
    }
}
