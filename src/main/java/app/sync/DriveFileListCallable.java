/*
 * Background job that lists the files in Drive's appDataFolder space through the CloudDataSource's
 * driveService and returns the FileList. An IOException from the request propagates to whoever
 * runs it.
 */
package app.sync;

import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DriveFileListCallable implements Callable {
   public final CloudDataSource sync;

   public DriveFileListCallable(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public final Object call() throws IOException {
      return (FileList) this.sync.driveService.files().list().setSpaces("appDataFolder").execute();
   }
}
