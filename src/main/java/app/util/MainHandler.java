package app.util;

import android.os.Handler;
import android.os.Looper;

/** The main-thread handler the sharing session posts its timers to. */
public class MainHandler {
	public final Handler handler = new Handler(Looper.getMainLooper());
}
