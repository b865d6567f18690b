/*
 * Background job that deletes one Drive file through the CloudDataSource's driveService and
 * returns null. Drive's files().delete takes a file id, so fileName must hold that id. An
 * IOException propagates to the caller.
 */
package app.sync;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class FileDeleteCallable implements Callable<Void> {
   public final CloudDataSource sync;

   public final String fileName;

   public FileDeleteCallable(CloudDataSource sync, String fileName) {
      this.sync = sync;
      this.fileName = fileName;
   }

   @Override
   public final Void call() throws IOException {
      CloudDataSource sync = this.sync;
      String fileName = this.fileName;
      sync.driveService.files().delete(fileName).execute();
      return null;
   }
}
