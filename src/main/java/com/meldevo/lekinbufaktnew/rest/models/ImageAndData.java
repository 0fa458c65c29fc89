/*
 * Pairs an Image with its ImageData in one Serializable object; either half can be set through the
 * constructor or the setters.
 */
package com.meldevo.lekinbufaktnew.rest.models;

import java.io.Serializable;

public class ImageAndData implements Serializable {
    private Image imageInfo;
    private ImageData imageData;
    /**
     * Leaves both fields null until the setters fill them.
     */
    public ImageAndData(){

    }

    public ImageAndData(Image imageInfo, ImageData imageData) {
        this.imageInfo = imageInfo;
        this.imageData = imageData;
    }

    public Image getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(Image imageInfo) {
        this.imageInfo = imageInfo;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public void setImageData(ImageData imageData) {
        this.imageData = imageData;
    }
}
