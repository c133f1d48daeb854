package com.quarotor.branded.helper;

import android.content.Context;

/**
 * Helpers for the values that the site's Carbon API returns.
 */
public final class CarbonHelper {

    private CarbonHelper() {
    }

    /**
     * Turns a Carbon thumbnail value into an absolute URL: absolute URLs are kept,
     * protocol-relative ones get "http:", site paths get the site's base URL.
     *
     * @return the URL, or "" for a null or empty value
     */
    public static String parseCarbonURL(String thumbnail, Context context) {
        if (thumbnail == null || thumbnail.isEmpty()) {
            return "";
        }

        if (thumbnail.startsWith("http://") || thumbnail.startsWith("https://")) {
            return thumbnail;
        }

        if (thumbnail.startsWith("//")) {
            return "http:" + thumbnail;
        }

        if (thumbnail.startsWith("/")) {
            return Utility.buildBaseUrl(context) + thumbnail;
        }

        return Utility.buildBaseUrl(context) + "/" + thumbnail;
    }
}
