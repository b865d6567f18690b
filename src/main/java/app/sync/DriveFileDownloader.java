/*
 * Copies one Drive file, chosen by fileId, into the app files directory under fileName. It is a
 * Callable, so a task executor can run it off the main thread. The media is streamed through a 4
 * KB buffer, and null is returned in every case that completes. Errors while creating or writing
 * the local file, or while reading the stream, are logged and swallowed. A failure to open the
 * Drive stream propagates as IOException.
 */
package app.sync;

import android.util.Log;

import com.welriria.app.TappedApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public final class DriveFileDownloader implements Callable<Void> {
    public final CloudDataSource.FileSource owner;
    public final String fileId;
    public final String fileName;

    public DriveFileDownloader(CloudDataSource.FileSource fileSource, String fileId, String fileName) {
        owner = fileSource;
        this.fileId = fileId;
        this.fileName = fileName;
    }

    @Override
    public final Void call() throws IOException {
        CloudDataSource cloud = owner.cloud;
        String fileId = this.fileId;
        String localName = this.fileName;
        // try-with-resources closes the Drive stream on every exit, including the early return
        // inside.
        try (InputStream inputStream = cloud.driveService.files().get(fileId).executeMediaAsInputStream()) {
            String filesPath = TappedApp.filesDir.getPath();
            final File file = new File(filesPath, localName);
            try (OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int read;
                //noinspection ConstantConditions
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                //noinspection ReturnOfNull
                return null;
            } catch (IOException e) {
                //noinspection HardCodedStringLiteral
                Log.e("RTDriveMirrorManager", "Error while reading from the stream", e);
            }
        }
        //noinspection ReturnOfNull
        return null;
    }
}
