/*
 * Looks up a screen's display label by its position in the activity class-name array, joining the
 * package name and the array entry into a component and asking the package manager for that
 * activity's label, with the application's label as the answer whenever that fails.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the top-level activities listed in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at classIndex in R.array.activity_000_classes. An index outside
     * the array, or an activity that cannot be found, gives the application's label.
     */
    public static String getTitle(Context context, int classIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        // The bounds check keeps a negative or too-large index from throwing; with a 3-entry
        // array, index 3 goes straight to the application label.
        if (classIndex >= 0 && classIndex < classNames.length) {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[classIndex]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the application's label
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
