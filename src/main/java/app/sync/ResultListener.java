/*
 * Success listener shared through INSTANCE. Each result is cast to a String file id, so any other
 * result type throws ClassCastException.
 */
package app.sync;

import com.google.android.gms.tasks.OnSuccessListener;

public final class ResultListener implements OnSuccessListener {
    public static final ResultListener INSTANCE = new ResultListener();

    @Override
    public final void onSuccess(Object obj) {
        String fileId = (String) obj;
        int count = CloudDataSource.LogUploadTask.count;
    }
}
