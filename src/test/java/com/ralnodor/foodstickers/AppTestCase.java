/*
 * Base class for the app tests. Before each test it wipes appDataDirectory, builds a fresh content
 * folder in a JUnit temporary folder and starts a ContentServer on it at PORT; after each test it
 * stops the server. Subclasses drive activities through openList, nextStarted and idleUntil, and
 * read the list through row, rowButton, text and icon.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.foodstickers.activity.MainActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;
import com.ralnodor.foodstickers.model.StickerPackData;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.PackPreferences;

/**
 * The app under Robolectric against the stub content server, on a content folder of two packs
 * (fruits, sweets) that each test makes anew; the app's storage starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static final int PORT = URI.create(System.getProperty("content.server", "http://localhost:18089/")).getPort();

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    protected Application app;
    protected File content;
    /** The app's packs folder: appDataDirectory/&lt;package&gt;/FoodWhatsAppStickers. */
    protected File packsRoot;
    protected ContentServer server;
    /** The last list openList opened. */
    protected ActivityController<StickerPackListActivity> listController;

    @Before
    public void startContentServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = new File(PackPreferences.appDataDirectory);
        // Deleting and recreating the folder gives every test empty app storage; if a leftover
        // cannot be removed, mkdirs returns false and the setup fails.
        delete(data);
        assertTrue(data.mkdirs());
        packsRoot = new File(data, "com.ralnodor.foodstickers/FoodWhatsAppStickers");
        content = temp.newFolder("content");
        addPack("fruits", "Fresh Fruits", "111");
        addPack("sweets", "Sweet Treats", "222");
        // These are the ad settings the splash reads, and AppStartTest checks the same values
        // back.
        write("ads.properties", "banner=b1\ninterstrial=i1\nfb_banner=fb1\nfb_interstrial=fbi1\nnative=n1\ng_app_id=app1\nads_status=1\n");
        // The server starts only after every file is written, so its first request already sees
        // both packs.
        server = new ContentServer(content, PORT);
        server.start();
    }

    @After
    public void stopContentServer() {
        server.stop();
    }

    /** A pack folder (a tray .png and three .webp stickers), its album, and its preview photo. */
    protected void addPack(String id, String name, String album) throws IOException {
        // pack.properties holds the name, the publisher Chef and the albumId that ties the pack to
        // its album folder.
        write("packs/" + id + "/pack.properties", "name=" + name + "\npublisher=Chef\nalbumId=" + album + "\n");
        // The same tray and stickers go into both the pack folder and the album folder; for fruits
        // these are tray_fruits.png and fruits1.webp to fruits3.webp.
        for (String folder : new String[]{"packs/" + id, "albums/" + album}) {
            write(folder + "/tray_" + id + ".png", "tray of " + id);
            for (int i = 1; i <= 3; i++) {
                write(folder + "/" + id + i + ".webp", "sticker " + i + " of " + id);
            }
        }
        // Each pack also gets a preview image named after its identifier, in one album folder that
        // all packs share.
        write("albums/929668820226894/" + id + ".png", "preview of " + id);
    }

    protected void write(String path, String text) throws IOException {
        File file = new File(content, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void delete(File file) {
        // Depth-first, because File.delete fails on a folder that is not empty; listFiles gives
        // null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    protected static void idleUntil(BooleanSupplier condition) {
        try {
            // Fails with "timed out" when Loopers.idleMainUntil returns false within 15000 ms; an
            // interrupt becomes an AssertionError, so callers need no throws clause.
            assertTrue("timed out", Loopers.idleMainUntil(condition, 15000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the app starts and checks which it is. */
    protected Intent nextStarted(Class<?> activity) {
        // peek leaves the intent queued, so the get below takes that same intent.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts MainActivity with storage granted and opens the pack list it asks for. */
    protected StickerPackListActivity openList() {
        // The permissions are granted before MainActivity starts, so no request interrupts the way
        // to the list.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = nextStarted(StickerPackListActivity.class);
        listController = Robolectric.buildActivity(StickerPackListActivity.class, intent).setup();
        StickerPackListActivity list = listController.get();
        // Waits until the second row exists, which with the two packs means the list is loaded and
        // laid out.
        idleUntil(() -> row(list, 1) != null);
        return list;
    }

    protected static View row(StickerPackListActivity list, int position) {
        RecyclerView.ViewHolder holder = list.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    protected static ImageView rowButton(StickerPackListActivity list, int position) {
        return row(list, position).findViewById(R.id.add_button_on_list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Provider-side data of a pack whose stickers add up to totalSize bytes. */
    protected static StickerPackData packData(String identifier, long totalSize) {
        // stickers stays null, and totalSize is set directly rather than summed by
        // StickerPackPreparer.
        StickerPackData pack = new StickerPackData(identifier, identifier, "Chef", "tray.png", "", "", "", "");
        pack.totalSize = totalSize;
        return pack;
    }

    /** The drawable resource an image view shows. */
    protected static int icon(ImageView view) {
        // Robolectric's shadow records the resource id the drawable was created from, which the
        // tests compare with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
