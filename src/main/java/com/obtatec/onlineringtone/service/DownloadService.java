/*
 * Service with no work of its own; onBind returns null, so binding yields no interface.
 */
package com.obtatec.onlineringtone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {

    private String TAG = "DownloadService";

    private int count = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
