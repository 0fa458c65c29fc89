/*
 * Jackson model carrying an image and its thumbnail as raw bytes; unknown JSON fields are skipped
 * instead of failing the parse.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageData implements Serializable {
    private byte[] image;
    private byte[] thumbnail;

    /**
     * Returns the stored array itself, not a copy, so changes to it show in this model.
     */
    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }
}
