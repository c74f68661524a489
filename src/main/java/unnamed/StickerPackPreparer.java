/*
 * Sets a pack's total size to the sum of its stickers' sizes, which have to be set before this
 * runs.
 */
package unnamed;

import android.content.Context;

import com.ralnodor.foodstickers.model.StickerData;
import com.ralnodor.foodstickers.model.StickerPackData;

public class StickerPackPreparer {

    /**
     * Runs once the pack's stickers and their sizes are attached: the pack's total size becomes
     * the sum of its stickers' sizes, so running it again gives the same total.
     */
    public static void prepare(Context context, StickerPackData pack) {
        // Null stickers give 0; stickers of 100 and 250 bytes give 350.
        long total = 0;
        if (pack.stickers != null) {
            for (StickerData sticker : pack.stickers) {
                total += sticker.size;
            }
        }
        pack.totalSize = total;
    }
}
