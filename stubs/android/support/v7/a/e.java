/*
 * Stand-in for the support library's action bar drawer toggle, keeping the shrunk member names
 * that the app calls; not the library. It shows the theme's up indicator on the home button.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class e {

    /** The drawer layout. */
    public final DrawerLayout a;
    /** The home button's indicator. */
    public Drawable b;
    /** Whether the home button toggles the drawer. */
    public boolean c = true;
    /** Whether the app set an indicator of its own. */
    public boolean d = false;
    private final Activity activity;

    public e(Activity activity, DrawerLayout drawerLayout) {
        this.activity = activity;
        a = drawerLayout;
        b = b();
    }

    /** Syncs the home button's indicator. */
    public void a() {
        final ActionBar actionBar = activity.getActionBar();
        if ((actionBar != null) && c) {
            actionBar.setHomeAsUpIndicator(b);
        }
    }

    /** The theme's up indicator. */
    public Drawable b() {
        final TypedArray attributes =
                activity.obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator });
        final Drawable indicator = attributes.getDrawable(0);
        attributes.recycle();
        return indicator;
    }

    /** Called when the drawer opened. */
    public void a(View drawerView) {
        a();
    }

    /** Called when the drawer closed. */
    public void b(View drawerView) {
        a();
    }
}
