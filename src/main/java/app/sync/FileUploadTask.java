/*
 * Callable that overwrites an existing Google Drive file. It encodes a ConfigValue with
 * PlistEncoder and wraps the bytes as text/plain content. It then updates the file with the given
 * id, under the given name, through the owner's Drive service. call() blocks until the request
 * finishes, returns null and lets IOException reach whoever runs it.
 */
package app.sync;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.codec.ConfigValue;
import app.codec.PlistEncoder;

public final class FileUploadTask implements Callable {

    public final CloudDataSource owner;
    public final ConfigValue content;
    public final String fileName;
    public final String fileId;

    public FileUploadTask(CloudDataSource owner, ConfigValue content, String fileName, String fileId) {
        this.owner = owner;
        this.content = content;
        this.fileName = fileName;
        this.fileId = fileId;
    }

    @Override
    public final Object call() throws IOException {
        CloudDataSource manager = this.owner;
        ConfigValue value = this.content;
        String name = this.fileName;
        String id = this.fileId;

        ByteArrayContent mediaContent = new ByteArrayContent("text/plain", PlistEncoder.encode(value));
        // The metadata carries only the file name, so the name can change together with the
        // content in the same request.
        File newInnerMessage = (new File()).setName(name);
        manager.driveService.files().update(id, newInnerMessage, mediaContent).execute();
        return null;
    }

}
