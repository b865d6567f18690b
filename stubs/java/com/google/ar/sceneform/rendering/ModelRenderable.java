/*
 * Stand-in for Sceneform's ModelRenderable (Sceneform and Filament, a renderer, are not served): a
 * glTF model. The builder reads the source as glTF JSON and resolves the images it names beside it;
 * the future completes on the main thread, or fails when the model or an image can't be read.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    /** The parsed glTF document. */
    public final JSONObject gltf;

    private ModelRenderable(JSONObject gltf) {
        this.gltf = gltf;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private Uri source;
        private Object registryId;
        private boolean gltfSource;

        public Builder setSource(Context context, Uri source) {
            this.context = context;
            this.source = source;
            return this;
        }

        public Builder setRegistryId(Object registryId) {
            this.registryId = registryId;
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            gltfSource = isFilamentGltf;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            new Handler(Looper.getMainLooper()).post(() -> {
                try (InputStream in = context.getContentResolver().openInputStream(source)) {
                    if (!gltfSource)
                        throw new IllegalStateException("only glTF sources are read");
                    JSONObject gltf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    gltf.getJSONObject("asset");
                    JSONArray images = gltf.optJSONArray("images");
                    for (int i = 0; images != null && i < images.length(); i++) {
                        File image = new File(new File(source.getPath()).getParentFile(), images.getJSONObject(i).getString("uri"));
                        if (!image.isFile())
                            throw new IllegalStateException("missing image " + image);
                    }
                    future.complete(new ModelRenderable(gltf));
                } catch (Exception ex) {
                    future.completeExceptionally(ex);
                }
            });
            return future;
        }
    }
}
