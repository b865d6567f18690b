/*
 * Success handler for the Drive file listing. It rebuilds the CloudDataSource's file-name list and
 * its name-to-id map, keeping only files whose names TrackLogManager.parseLogDate accepts, and
 * records when the listing was taken. It then starts either a log upload or a log refresh task.
 */
package app.sync;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welriria.app.TappedApp;

import java.util.ArrayList;
import java.util.Date;

public final class DriveFileListListener implements OnSuccessListener {
   public final CloudDataSource sync;

   public DriveFileListListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public final void onSuccess(Object result) {
      CloudDataSource sync = this.sync;
      FileList fileList = (FileList) result;
      // Both collections are cleared first, so files no longer on Drive drop out of the cache.
      sync.driveFileNames.clear();
      sync.driveFileIds.clear();
      for (File ditem : fileList.getFiles()) {
         if (TrackLogManager.parseLogDate(ditem.getName()) != null) {
            sync.driveFileNames.add(ditem.getName());
            sync.driveFileIds.put(ditem.getName(), ditem.getId());
         }
      }
      sync.fileListDate = new Date();
      // Pending uploads take precedence; a refresh runs only when nothing is waiting to upload. If
      // both flags are false, no task starts.
      if (TappedApp.hasPendingUploads) {
         TappedApp.showSpinner("Updating Tracking Logs…");
         sync.new LogUploadTask().execute(new ArrayList[0]);
      } else if (CloudDataSource.needsLogRefresh) {
         TappedApp.showSpinner("Updating Tracking Logs…");
         sync.new LogRefreshTask().execute(new ArrayList[0]);
      }
   }
}
