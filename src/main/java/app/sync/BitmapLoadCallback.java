/*
 * Stores a bitmap that loaded successfully into the parent's bitmaps array at its own slot, then
 * broadcasts BITMAP_LOADED_ACTION with that slot only while the slot is within the parent's image
 * list.
 */
package app.sync;

import android.graphics.Bitmap;

import com.welriria.app.TappedApp;

/**
 * Stores a loaded bitmap and broadcasts its index.
 */
public class BitmapLoadCallback extends AsyncLoader.AsyncCallback {
    public final WeatherManager parent;
    public final int index;

    public BitmapLoadCallback(WeatherManager parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    @Override public void onSuccess(Object result) {
        if (result != null) {
            parent.bitmaps[index] = (Bitmap) result;
            if (index < parent.imageList.size())
                TappedApp.broadcastWithTag(WeatherManager.BITMAP_LOADED_ACTION, index, null);
        }
    }
    @Override public void onFailure(Exception e) {
        // On failure the slot keeps its previous bitmap and no broadcast is sent.
        e.printStackTrace();
    }
}
