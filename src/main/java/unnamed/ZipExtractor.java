/*
 * Copies every file entry of the zip, flattened, into a target folder fixed by the constructor;
 * extract creates the folder first and then streams the entries one by one.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a pack's zip into appDataDirectory/&lt;package&gt;/&lt;folder&gt;/&lt;identifier&gt;/. Only the
 * entries' file names are kept, so no entry lands outside that folder.
 */
public class ZipExtractor {

    private final File zip;
    private final File target;

    public ZipExtractor(Context context, File zip, String folder, String identifier) {
        this.zip = zip;
        this.target = new File(PackPreferences.appDataDirectory + context.getPackageName() + File.separator + folder + File.separator + identifier);
    }

    public void extract() {
        // The result of mkdirs is not checked, so an existing folder is reused and files of the
        // same name in it are overwritten.
        target.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[16384];
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                // An entry named a/b/fruits1.webp is written as target/fruits1.webp, and when two
                // entries share a last name only the later one is kept.
                try (OutputStream out = new FileOutputStream(new File(target, new File(entry.getName()).getName()))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop; the files already written stay, and extract returns
            // normally.
            e.printStackTrace();
        }
    }
}
