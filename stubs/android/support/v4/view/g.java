/*
 * Stand-in for a support library class under a shrunk name that no published jar holds. b shows
 * a menu item as busy with an indeterminate progress action view; a restores the item. Both hand
 * on to the support library's MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.R;

public final class g {

    private g() {
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }
}
