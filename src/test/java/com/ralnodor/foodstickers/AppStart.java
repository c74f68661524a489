/*
 * Walks the app's screens by turning each started intent into a built activity, until the pack
 * list is reached or nothing new starts within 20 seconds. Permission requests are answered on the
 * current screen instead of being built as screens. Once the list is reached, its rows are printed
 * with their titles and button icons.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.ralnodor.foodstickers.activity.SplashActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.PackPreferences;

/**
 * The README's start, not a test (Surefire's default run leaves it out): the app from its launcher
 * activity, under Robolectric, against the content server already serving at the content.server
 * address. It plays Android's part and no more: it makes external storage's Android/data folder
 * that a phone has, builds each activity whose start the app asks for, and answers the storage
 * permission request as a user who allows it. It prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(PackPreferences.appDataDirectory).mkdirs();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen: SplashActivity");
        // The loop ends on reaching the list, or when idleMainUntil returns false because no start
        // was seen within 20000 ms; the assertion after the loop tells these two cases apart.
        while (!(screen instanceof StickerPackListActivity)
                && Loopers.idleMainUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000)) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // Robolectric records requestPermissions as a started intent with this action, so
                // the request itself is read from the screen that made it.
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
                // Granting in the shadow app does not call back by itself, so the screen's
                // onRequestPermissionsResult is called directly.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                System.out.println("allowed: " + Arrays.toString(request.requestedPermissions));
                // No activity is built for a permission request, so screen stays the one that
                // asked.
                continue;
            }
            Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The started intent is passed in so the new activity sees its extras; setup takes it
            // through create, start and resume.
            screen = Robolectric.buildActivity(activity, next).setup().get();
            System.out.println("screen: " + activity.getSimpleName());
        }
        assertTrue("the pack list was not reached", screen instanceof StickerPackListActivity);
        StickerPackListActivity list = (StickerPackListActivity) screen;
        // Waits up to 5000 ms until every adapter item has a laid-out row, so the loop below
        // prints every pack.
        Loopers.idleMainUntil(() -> list.recyclerView.getChildCount() == list.adapter.getItemCount(), 5000);
        for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
            System.out.println("  row: " + ((TextView) list.recyclerView.getChildAt(i).findViewById(R.id.sticker_pack_title)).getText()
                    + " [" + list.getResources().getResourceEntryName(AppTestCase.icon(list.recyclerView.getChildAt(i).findViewById(R.id.add_button_on_list))) + "]");
        }
        System.out.println("reached: StickerPackListActivity with " + list.adapter.getItemCount() + " packs");
    }
}
