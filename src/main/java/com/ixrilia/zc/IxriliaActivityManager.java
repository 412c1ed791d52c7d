package com.ixrilia.zc;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Finds the application's running activity, on which the library shows its dialogs.
 */
public final class IxriliaActivityManager {

    private static final String TAG = IxriliaActivityManager.class.getSimpleName();

    private IxriliaActivityManager() {
    }

    /**
     * Reads the activities of the process through reflection on ActivityThread.
     *
     * @return the resumed activity, else any activity of the process, else null.
     */
    public static Activity getActivity() {
        Activity result = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method m = activityThreadClass.getMethod("currentActivityThread", (Class[]) null);
            Object at = m.invoke(null, (Object[]) null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(at);
            for (Object record : activities.values()) {
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (activity != null && (result == null || !pausedField.getBoolean(record))) {
                    result = activity;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
}
