/*
 * Adds any nonzero flags to the window, then, if the user session supplies a typeface, walks the
 * decor view tree and sets that typeface on every TextView it reaches, descending only through
 * ViewGroups.
 */
package app.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welriria.app.TappedApp;

/** Gives a dialog's window the resort's font, and the window flags asked for. */
public final class FontHelper {
    private FontHelper() {
    }

    public static void styleWindow(int flags, Window window) {
        if (window == null)
            return;
        if (flags != 0)
            window.addFlags(flags);
        // A null session, or a session without a typeface, leaves every font as the window already
        // has it.
        Typeface face = TappedApp.userSession == null ? null : TappedApp.userSession.getTypeface();
        if (face != null)
            applyFont(window.getDecorView(), face);
    }

    private static void applyFont(View view, Typeface face) {
        if (view instanceof TextView)
            ((TextView) view).setTypeface(face);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                applyFont(((ViewGroup) view).getChildAt(i), face);
    }
}
