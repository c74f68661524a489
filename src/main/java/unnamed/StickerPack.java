/*
 * A plain data holder for one sticker pack: its descriptive text, remote tray image and zip URLs,
 * an album id and some local state. Other code reads most values through getters or the public
 * fields directly. The website and email fields have setters but no getters here, so they are read
 * only as fields.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable so a list of packs can travel as an Intent extra. The SerializedName values give the JSON
 * key names; added, size and downloaded carry none.
 */
public class StickerPack implements Serializable {

    @Expose
    @SerializedName(value = "identifier")
    public String identifier;

    @Expose
    @SerializedName(value = "name")
    public String name;

    @Expose
    @SerializedName(value = "publisher")
    public String publisher;

    @Expose
    @SerializedName(value = "tray_image_file")
    public String trayImageFile;

    /**
     * Private, unlike its neighbours, so it is reached only through setAdded and isAdded;
     * StickerPackListAdapter checks it to pick the add-button icon once the pack is downloaded.
     */
    private boolean added;

    /**
     * Byte count shown in the list through Formatter.formatShortFileSize; it stays zero unless
     * assigned, because no constructor or setter in this class sets it.
     */
    public long size;

    /**
     * StickerPackListAdapter shows a download button while this is false and looks at added only
     * once it is true.
     */
    public boolean downloaded = false;

    /**
     * These four contact and policy fields start as empty strings, not null, so a pack built
     * without them holds non-null values until a setter or deserializer replaces them.
     */
    @Expose
    @SerializedName(value = "license_agreement_website")
    public String licenseAgreementWebsite = "";

    @Expose
    @SerializedName(value = "privacy_policy_website")
    public String privacyPolicyWebsite = "";

    @Expose
    @SerializedName(value = "publisher_email")
    public String publisherEmail = "";

    @Expose
    @SerializedName(value = "publisher_website")
    public String publisherWebsite = "";

    /**
     * Unlike the snake_case keys above, these three JSON keys are camelCase.
     */
    @Expose
    @SerializedName(value = "trayImageUrl")
    public String trayImageUrl;

    @Expose
    @SerializedName(value = "zipUrl")
    public String zipUrl;

    @Expose
    @SerializedName(value = "albumId")
    public String albumId;

    public long getSize(){
        return size;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getTrayImageFile() {
        return trayImageFile;
    }

    public void setTrayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }

    public void setPublisherEmail(String publisherEmail) {
        this.publisherEmail = publisherEmail;
    }

    public void setPublisherWebsite(String publisherWebsite) {
        this.publisherWebsite = publisherWebsite;
    }

    public void setPrivacyPolicyWebsite(String privacyPolicyWebsite) {
        this.privacyPolicyWebsite = privacyPolicyWebsite;
    }

    public void setLicenseAgreementWebsite(String licenseAgreementWebsite) {
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    public String getTrayImageUrl() {
        return trayImageUrl;
    }

    public void setTrayImageUrl(String trayImageUrl) {
        this.trayImageUrl = trayImageUrl;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isAdded() {
        return added;
    }
}
