/*
 * Uploads one file from the app's files directory to Drive as plain text and returns the Drive
 * file id. If the manager's driveFileIds already holds an id for the file name, that Drive file is
 * updated in place. Otherwise a new file is created in the appDataFolder, and its new id is
 * returned. Read, update and create failures all leave call() as an IOException.
 */
package app.sync;

import com.google.api.client.http.ByteArrayContent;
import com.welriria.app.TappedApp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class DriveUploadTask implements Callable {
    public final CloudDataSource.LogUploadTask uploadTask;
    public final String fileName;

    public DriveUploadTask(CloudDataSource.LogUploadTask uploadTask, String fileName) {
        this.uploadTask = uploadTask;
        this.fileName = fileName;
    }

    @Override
    public final Object call() throws IOException {
        CloudDataSource.LogUploadTask uploadTask = this.uploadTask;
        String fileName = this.fileName;
        com.google.api.services.drive.model.File gdata;
        File file = new File(TappedApp.filesDir.getPath(), fileName);
        // The whole file is read into memory at once. The length is cast to int, and readFully
        // throws EOFException if the file holds fewer bytes than this when read.
        byte[] fileContent = new byte[(int) file.length()];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        try (DataInputStream data = new DataInputStream(bufferedInputStream)) {
            data.readFully(fileContent);
        }
        ByteArrayContent contentStream =
                new ByteArrayContent("text/plain", fileContent);

        // The cache is keyed by the bare file name, so files with the same name share one Drive
        // id.
        String fileId = uploadTask.manager.driveFileIds.get(fileName);
        if (fileId != null) {
            // An update sends only the name and the new content, so the parent folder and MIME
            // type set at creation stay as they were.
            gdata = new com.google.api.services.drive.model.File().setName(fileName);
            uploadTask.manager.driveService.files().update(fileId, gdata, contentStream).execute();
        } else {
            gdata = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setMimeType("text/plain").setName(fileName);
            com.google.api.services.drive.model.File googleFile =
                    uploadTask.manager.driveService.files().create(gdata, contentStream).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            } else {
                // The new id is only returned. This method does not put it into driveFileIds.
                fileId = googleFile.getId();
            }
        }
        return fileId;
    }
}
