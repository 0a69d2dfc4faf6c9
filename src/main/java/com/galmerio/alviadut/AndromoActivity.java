/*
 * Abstract base for the app's screens: subclasses answer a set of abstract hooks (layout, toolbar
 * switch, parent flag, analytics strings), and the lifecycle methods here call them in a fixed
 * order. onCreate first lets the subclass inflate its layout, then looks up R.id.toolbar and
 * installs it as the action bar with an up arrow when a parent is reachable. onPostCreate resolves
 * the theme's primary colour and a themed active colour and passes both to onToolbarSwatchReady,
 * which does nothing here and can be overridden.
 */
package com.galmerio.alviadut;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

// Base of the screens: sets the screen's layout and toolbar and hands the toolbar's colours on.
public abstract class AndromoActivity extends Activity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass hook must inflate the layout here, because the toolbar lookup just below
        // searches the views it creates; a layout without R.id.toolbar skips the action bar setup.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    // The screen's views are all there now.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Both colours come from theme attributes, the text colour from a context wrapped in the
        // toolbar_theme attribute's style.
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme)));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // Returns true when the platform says the menu should show or when the caller reports it
        // did not handle the menu; a caller passing false always gets true.
        return super.onCreateOptionsMenu(menu) || !handled;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    static class ParentChecker {
        // A parent is reachable when the screen names another screen as its parent.
        boolean isReachable(Activity activity, String theme) {
            // The cast throws ClassCastException if the activity is not an AndromoActivity; the
            // first name that differs from the activity's own class name gives true, and an empty
            // array or one naming only itself gives false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
