package com.pi.reperformance.utils;

import android.text.Html;

public final class HtmlUtils {
    private HtmlUtils() {
    }

    /** The HTML as styled text; null reads as empty. */
    public static CharSequence fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
