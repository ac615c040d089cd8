/*
 * Stand-in for the support library's drawer layout, keeping the shrunk member names that the app
 * calls; not the library. A FrameLayout whose child with layout_gravity start is the drawer: hidden
 * (GONE) while closed, shown while open, with the shadow drawable at its edge.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    /** Whether the drawer's shadow comes from its elevation; then the app sets no shadow. */
    public static final boolean a_3 = false;
    /** The shadow drawable that the app sets; {@link #a()} takes it into use. */
    public Drawable i;
    private Drawable shadow;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        a(false);
    }

    /** Takes the shadow drawable {@link #i} into use. */
    public void a() {
        shadow = i;
    }

    /** The drawer child with the given horizontal gravity, or null. */
    public View a(int gravity) {
        final int side = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        for (int n = 0; n < getChildCount(); n++) {
            final View child = getChildAt(n);
            if ((((LayoutParams) child.getLayoutParams()).gravity
                    & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == side) {
                return child;
            }
        }
        return null;
    }

    /** Closes the drawer. */
    public void a(boolean peekingOnly) {
        final View drawer = a(Gravity.START);
        if (drawer != null) {
            e(drawer);
        }
    }

    /** Opens the drawer. */
    public void b() {
        a(Gravity.START).setVisibility(View.VISIBLE);
    }

    /** Closes the given drawer. */
    public void e(View drawer) {
        drawer.setVisibility(View.GONE);
    }

    /** Whether the drawer shows. */
    public static boolean f(View drawer) {
        return drawer.getVisibility() == View.VISIBLE;
    }

    /** Whether the drawer is open. */
    public static boolean g(View drawer) {
        return f(drawer);
    }

    /** The name of a gravity. */
    public static String b(int gravity) {
        return (gravity & Gravity.START) == Gravity.START ? "START" : Integer.toHexString(gravity);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        final View drawer = a(Gravity.START);
        if ((shadow != null) && (drawer != null) && f(drawer)) {
            shadow.setBounds(drawer.getRight(), drawer.getTop(),
                    drawer.getRight() + shadow.getIntrinsicWidth(), drawer.getBottom());
            shadow.draw(canvas);
        }
    }
}
