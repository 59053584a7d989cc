/*
 * Mutable holder for one audio file's URI, name, path, size, selection flag and location.
 */
package com.obtatec.ringtonesettings;

import android.net.Uri;

public class FileInfo {
    public Uri    fileUri;
    public String fileName;
    public String filePath;
    public long   size;
    public boolean   isSelect;
    public int audioLocation;
}
