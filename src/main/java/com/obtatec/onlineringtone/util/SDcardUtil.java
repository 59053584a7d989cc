/*
 * Reports whether an external SD card is present by asking the system "mount" binder service
 * through IMountService.isSDExist. It returns false when the service or its interface is
 * unavailable or the remote call throws, so callers cannot tell "no card" from "could not ask".
 */
package com.obtatec.onlineringtone.util;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.util.Log;

public class SDcardUtil {
    
    private static final String TAG = "SDcardUtil";

    public static boolean isExSdcardInserted() {
        boolean res = false;

        IBinder service = ServiceManager.getService("mount");
        Log.d(TAG, "Util:service is " + service);
        if (service != null) {
            IMountService mountService = IMountService.Stub.asInterface(service);
            Log.d(TAG, "Util:mountService is " + mountService);
            if (mountService != null) {
                try {
                    res = mountService.isSDExist();
                } catch (RemoteException e) {
                    Log.d(TAG, "Util:RemoteException when isSDExist: " + e);
                }
            }
        }

        return res;
    }
}
