/*
 * Gson model of one place photo: its pixel width and height, its reference string and attribution
 * strings, with value equality over all four.
 */
package com.pi.reperformance.places.models.search.nearby;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class PhotosItem {

    @SerializedName("width")
    public int width;

    @SerializedName("html_attributions")
    public List<String> htmlAttributions;

    @SerializedName("photo_reference")
    public String photoReference;

    @SerializedName("height")
    public int height;

    /**
     * All four fields take part here and in hashCode, so equal items hash alike; a null
     * photoReference or attribution list equals only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhotosItem)) return false;
        PhotosItem that = (PhotosItem) o;
        return width == that.width &&
                height == that.height &&
                Objects.equals(photoReference, that.photoReference) &&
                Objects.equals(htmlAttributions, that.htmlAttributions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, photoReference, htmlAttributions);
    }
}
