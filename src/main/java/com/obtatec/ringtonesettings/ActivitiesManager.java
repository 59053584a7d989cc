/*
 * Keeps the app's live screens under a name, so one part of the app can reach a screen another
 * part started.
 */
package com.obtatec.ringtonesettings;

import android.app.Activity;

import java.util.HashMap;

public class ActivitiesManager {

    private static ActivitiesManager sInstance;

    private final HashMap<String, Activity> mActivities = new HashMap<String, Activity>();

    public static synchronized ActivitiesManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActivitiesManager();
        }
        return sInstance;
    }

    /**
     * A later screen under the same name replaces the earlier one.
     */
    public void registerActivity(String name, Activity activity) {
        mActivities.put(name, activity);
    }
}
