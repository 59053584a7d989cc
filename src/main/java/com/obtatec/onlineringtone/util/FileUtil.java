/*
 * Declares only a private log tag; the class has no methods.
 */
package com.obtatec.onlineringtone.util;

public class FileUtil {

    private static final String TAG = "FileUtil";

}
