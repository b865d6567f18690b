package app.sync;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.codec.ConfigValue;
import app.codec.JsonCodec;

public final class FileUploadTask implements Callable {

    public final DriveMirrorManager owner;
    public final ConfigValue content;
    public final String fileName;
    public final String fileId;

    public FileUploadTask(DriveMirrorManager owner, ConfigValue content, String fileName, String fileId) {
        this.owner = owner;
        this.content = content;
        this.fileName = fileName;
        this.fileId = fileId;
    }

    @Override
    public final Object call() throws IOException {
        DriveMirrorManager manager = this.owner;
        ConfigValue value = this.content;
        String name = this.fileName;
        String id = this.fileId;

        d.d.c.a.c.c_2 mediaContent = new d.d.c.a.c.c_2("text/plain", JsonCodec.encode(value));
        File newInnerMessage = (new File()).setName(name);
        manager.driveService.files().update(id, newInnerMessage, mediaContent).execute();
        return null;
    }

}
