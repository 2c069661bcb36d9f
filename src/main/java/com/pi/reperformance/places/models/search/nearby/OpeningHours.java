/*
 * Gson model of a place's opening hours: whether it is open now and one text line per weekday.
 */
package com.pi.reperformance.places.models.search.nearby;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class OpeningHours {

    @SerializedName("open_now")
    public boolean openNow;

    @SerializedName("weekday_text")
    public List<String> weekdayText;

    /**
     * The list compares element by element in order, so the same weekday lines in another order
     * make the objects unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OpeningHours)) return false;
        OpeningHours that = (OpeningHours) o;
        return openNow == that.openNow &&
                Objects.equals(weekdayText, that.weekdayText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(openNow, weekdayText);
    }
}
