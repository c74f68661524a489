/*
 * Checked exception for sticker pack failures that can optionally wrap the underlying cause.
 */
package unnamed;

public class StickerPackException extends Exception {
    public StickerPackException(String message) {
        super(message);
    }

    public StickerPackException(String message, Exception e) {
        super(message, e);
    }
}
