/*
 * Reports any failed renderable load with one centred toast; the throwable is ignored, and a
 * single shared stateless instance serves every caller.
 */
package app.leaderboard;

import android.view.Gravity;

import com.welriria.app.TappedApp;

import java.util.function.Function;

/**
 * Shows a message when a renderable fails to load.
 */
public final class RenderFailureHandler implements Function<Throwable, Void> {
    public static final RenderFailureHandler INSTANCE = new RenderFailureHandler();

    @Override
    public Void apply(Throwable throwable) {
        TappedApp.showToast("Unable to load renderable", Gravity.CENTER);
        // Void has no instances, so null is the only possible result.
        return null;
    }
}
