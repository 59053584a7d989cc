/*
 * The phone's product identity, as the User-Agent that the online ringtone requests send.
 */
package com.obtatec.utils;

import android.os.Build;

public class ProductConfiguration {

    /**
     * For example "Mozilla/5.0 (Linux; U; Android 15; Pixel Build/AP3A) Brand/Model".
     */
    public static String getUAString() {
        return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ") " + Build.BRAND + "/" + Build.PRODUCT;
    }
}
