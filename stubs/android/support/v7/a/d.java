/*
 * Stand-in for the support library's action bar activity, keeping the shrunk member names that
 * the app calls; not the library. d().a().a(true) shows the framework action bar's home button as
 * up.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class d extends Activity {

    /** The activity's delegate. */
    public final Delegate d() {
        return new Delegate();
    }

    public final class Delegate {

        /** The action bar. */
        public Bar a() {
            return new Bar(getActionBar());
        }
    }

    public static final class Bar {

        private final ActionBar actionBar;

        Bar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** Shows the home button as up. */
        public void a(boolean up) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(up);
            }
        }
    }
}
