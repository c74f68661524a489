/*
 * A mutable record of one pack. The constructor fixes the identity and publisher fields, while the
 * store links, the sticker list and totalSize are filled in afterwards by setters or direct
 * assignment.
 */
package com.ralnodor.foodstickers.model;

import java.util.List;

/**
 * A sticker pack as recorded in contents.json and served by the sticker content provider.
 */
public class StickerPackData {

    public final String identifier;
    public final String name;
    public final String publisher;
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    /**
     * Both store links come from the top level of contents.json, so refreshStickerPacks gives
     * every pack the same pair; optString turns a missing key into an empty string.
     */
    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    /**
     * Null until setStickers runs; refreshStickerPacks always sets a list, which is empty when the
     * pack has no stickers.
     */
    public List<StickerData> stickers;
    /**
     * The stickers' sizes added up, in bytes; set by StickerPackPreparer.
     */
    public long totalSize;

    public StickerPackData(String identifier, String name, String publisher, String trayImageFile, String publisherEmail, String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public void setStickers(List<StickerData> stickers) {
        this.stickers = stickers;
    }
}
