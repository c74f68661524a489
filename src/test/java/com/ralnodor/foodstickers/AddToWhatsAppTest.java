/*
 * Drives the pack list's add button with fruits already downloaded, and checks the intent sent to
 * WhatsApp and how the app answers each result. listWithFruitsDownloaded sets up the state both
 * tests start from, and latestDialogMessage reads the newest dialog and closes it, so a later call
 * sees only a newer one.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralnodor.foodstickers.activity.StickerPackListActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AdsPreferences;

/** Job 6: asking WhatsApp to add a downloaded pack, and what its answer leads to. */
public class AddToWhatsAppTest extends AppTestCase {

    private StickerPackListActivity listWithFruitsDownloaded() {
        // An existing fruits folder under packsRoot marks the pack as downloaded; the wait ends
        // once row 0 shows the add icon.
        assertTrue(new File(packsRoot, "fruits").mkdirs());
        StickerPackListActivity list = openList();
        idleUntil(() -> icon(rowButton(list, 0)) == R.drawable.sticker_3rdparty_add);
        return list;
    }

    private String latestDialogMessage(StickerPackListActivity list) {
        // Pending fragment transactions run first, so a dialog fragment that was just shown exists
        // before ShadowDialog is asked for it.
        list.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void addAsksWhatsAppAndRequestsAnInterstitialWhenAdded() {
        // Sets the ads status to 1 before the list opens, for the interstitial request checked at
        // the end.
        new AdsPreferences(app).setAdsStatus("1");
        StickerPackListActivity list = listWithFruitsDownloaded();
        rowButton(list, 0).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.intent.getAction());
        assertEquals("fruits", sent.intent.getStringExtra("sticker_pack_id"));
        assertEquals("com.ralnodor.foodstickers.stickercontentprovider", sent.intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Fresh Fruits", sent.intent.getStringExtra("sticker_pack_name"));

        shadowOf(list).receiveResult(sent.intent, Activity.RESULT_OK, null);
        // "No fill" under the error tag shows that an interstitial was requested and none was
        // served, and the test waits until that log appears.
        idleUntil(() -> ShadowLog.getLogsForTag("error").stream().anyMatch(log -> log.msg.startsWith("msg-->No fill")));
    }

    @Test
    public void cancelledAddLogsTheValidationErrorOrOffersUpdateOrInstall() {
        StickerPackListActivity list = listWithFruitsDownloaded();
        // With request code 300, a cancelled result that carries validation_error is logged as
        // "Validation failed:" followed by the message.
        list.onActivityResult(300, Activity.RESULT_CANCELED, new Intent().putExtra("validation_error", "tray too big"));
        assertTrue(ShadowLog.getLogsForTag("AddStickerPackActivity").stream().anyMatch(log -> log.msg.equals("Validation failed:tray too big")));

        list.onActivityResult(300, Activity.RESULT_CANCELED, null);
        assertEquals(list.getString(R.string.add_pack_fail_prompt_update_whatsapp), latestDialogMessage(list));

        // With checkActivities on, Robolectric throws for any start that no installed activity
        // resolves. The click therefore cannot reach WhatsApp, and the next cancelled result leads
        // to the install prompt instead of the update prompt.
        shadowOf(app).checkActivities(true);
        rowButton(list, 0).performClick();
        list.onActivityResult(300, Activity.RESULT_CANCELED, null);
        list.getSupportFragmentManager().executePendingTransactions();
        // The dialog comes back when the screen is made anew, as after a rotation.
        assertEquals(list.getString(R.string.add_pack_fail_prompt_install_whatsapp), latestDialogMessage(listController.recreate().get()));
    }
}
