/*
 * A plain holder: the file name and emojis are fixed by the constructor, while size stays 0 until
 * setSize is called.
 */
package com.ralnodor.foodstickers.model;

import java.util.List;

/**
 * One sticker of a pack as the content provider gives it: its file in the pack folder, its emojis
 * and, once read, its size in bytes.
 */
public class StickerData {

    public final String imageFileName;
    public final List<String> emojis;
    /**
     * In bytes; refreshStickerPacks never sets it.
     */
    public long size;

    public StickerData(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
