// Stand-in for the support library's obfuscated menu item helper, which no registry serves:
// shows or hides the refresh progress on a menu item as its action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    // Hides the progress.
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    // Shows the progress.
    public static void b(MenuItem item) {
        item.setActionView(com.galmerio.alviadut.R.layout.refresh_progress);
    }
}
