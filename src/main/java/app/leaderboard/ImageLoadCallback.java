/*
 * Receives the result of an EventFragment image fetch, stores the bitmap on the fragment and
 * reloads its image row when a bitmap arrived; errors are only printed.
 */
package app.leaderboard;

import android.graphics.Bitmap;

import app.sync.ImageLoader;

public class ImageLoadCallback extends ImageLoader.Callback {
    public final EventFragment owner;
    public ImageLoadCallback(EventFragment parent) {
        this.owner = parent;
    }

    @Override
    public void onLoaded(Object data) {
        this.owner.image = (Bitmap) data;
        if (data != null) {
            this.owner.reloadRow(new SectionedTableFragment.IndexPath(0, this.owner.imageRow));
        }
    }

    @Override
    public void onError(Exception error) {
        error.printStackTrace();
    }
}
