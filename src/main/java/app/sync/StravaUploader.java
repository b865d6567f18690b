/*
 * Uploads a stored track log to the Strava API as a GPX file inside a hand-built multipart form,
 * and handles the replies through one shared HTTP callback. The reply handler picks its branch by
 * testing the request URL. Token replies store credentials and run any upload that was waiting for
 * them. Upload replies are merged into the last-post record, saved, and followed by a delayed
 * poller. The shared fields stravaData, lastPost and pendingActivity are only changed inside
 * runnables posted to the main handler.
 */
package app.sync;

import android.os.Bundle;

import app.codec.DateValue;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.geo.TrackPoint;

import com.welriria.app.TappedApp;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class StravaUploader {
    public static StravaUploader instance = null;
    /**
     * Style 2 is DateFormat.MEDIUM. The formatted date goes into the activity name, which also
     * serves as external_id and the GPX file name.
     */
    public final DateFormat dateFormat = DateFormat.getDateInstance(2);
    public final JsonObject stravaConfig = (JsonObject) TappedApp.userSession.config.entries.get("strava");
    /**
     * Holds the access_token that upload requests send, so it must hold one before uploadActivity
     * is called.
     */
    public JsonObject stravaData = (JsonObject) AppPrefs.readPlist("stravaData");
    public JsonObject lastPost = (JsonObject) AppPrefs.readPlist("stravaLastPost");
    // Log waiting for a token refresh before it can be uploaded
    public JsonObject pendingActivity;
    public static final String logPostedAction = TappedApp.packageName + ".stravaLogPosted";
    public static final String errorAction = TappedApp.packageName + ".stravaError";
    /**
     * Indexed by the "state" value of the stravaWinterType pref: 0 gives alpineski and 1 gives
     * snowboard, and any other value throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] winterActivityTypes = {"alpineski", "snowboard"};

    /**
     * Posting to the main handler moves error handling off the HTTP worker thread that calls this
     * from the callback.
     */
    public static void reportError(StravaUploader uploader, Throwable error) {
        TappedApp.mainHandler.post(new ErrorReporter(uploader, error));
    }

    public static void broadcastError(StravaUploader uploader, int status, String title, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("title", title);
        bundle.putString("message", message);
        TappedApp.broadcastWithParcelable(errorAction, bundle);
    }

    /**
     * The input must carry "logDate", used for the name, and "name", the key of the log whose
     * points are loaded.
     */
    public final void uploadActivity(JsonObject jsonObject) {
        Date logDate = jsonObject.getDate("logDate");
        String activityName = String.format("%s %s", TappedApp.userSession.getDisplayName(), this.dateFormat.format(logDate));
        JsonObject fields = new JsonObject();
        fields.put("activity_type", winterActivityTypes[((JsonObject) AppPrefs.readPlist("stravaWinterType")).getInt("state")]);
        fields.put("name", activityName);
        fields.put("trainer", 0);
        fields.put("data_type", "gpx");
        fields.put("external_id", activityName);
        // Multipart body: one part per form field, then the GPX file part
        StringBuilder body = new StringBuilder();
        // Each field becomes its own part, opened by the boundary line and a blank line before its
        // value.
        for (String key : fields.keys()) {
            body.append(String.format("--%s\r\n", "rt_multipart_boundary"));
            body.append(String.format("Content-Disposition: form-data; name=%s\r\n\r\n", key));
            body.append(String.format("%s\r\n", fields.getString(key)));
        }
        // The final part carries the whole GPX document as the file.
        body.append(String.format("--%s\r\n", "rt_multipart_boundary"));
        body.append(String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s.gpx\"\r\n", activityName));
        body.append("Content-Type: application/octet-stream\r\n\r\n");
        JsonArray points = TrackLogManager.INSTANCE.loadLog(jsonObject.getString("name"));
        StringBuilder gpx = new StringBuilder(ConfigLoader.readAsset("gpx_prefix.txt"));
        String trackpointFormat = ConfigLoader.readAsset("gpx_trackpoint.txt");
        // The buffer is presized at about 100 characters per point, so 500 points reserve 50,000.
        StringBuilder track = new StringBuilder(points.size() * 100);
        track.append(String.format("<trk><name>%s</name><number>%d</number><trkseg>\n", "All points", 1));
        TrackPoint point = new TrackPoint();
        for (int index = 0; index < points.size(); index++) {
            point.load((GeoValue) points.get(index));
            // Locale.US keeps decimal points in coordinates under any device locale. Speed is
            // divided by 32, so a stored 64 is written as 2.0.
            track.append(String.format(Locale.US, trackpointFormat, point.position.latitude, point.position.longitude, point.altitude, DateFormatter.format(DateValue.toDate(point.time)), point.speed / 32.0));
        }
        gpx.append(track).append("</trkseg></trk>\n");
        gpx.append("</gpx>");
        body.append(gpx.toString());
        // A boundary followed by "--" ends the multipart body.
        body.append(String.format("\r\n--%s--\r\n", "rt_multipart_boundary"));
        // Replaced before sending so the upload reply merges into a record that holds only this
        // activity's name.
        this.lastPost = new JsonObject();
        this.lastPost.put("name", activityName);
        sendRequest(body.toString(), "https://www.strava.com/api/v3/uploads", "POST");
    }

    public final Call sendRequest(String body, String url, String method) {
        MediaType mediaType;
        // The URL alone decides the body type and whether a bearer token is sent. Token requests
        // go as JSON with no Authorization header.
        if (url.contains("uploads")) {
            mediaType = MediaType.get(String.format("multipart/form-data; boundary=%s", "rt_multipart_boundary"));
        } else {
            mediaType = MediaType.get("application/json; charset=UTF-8");
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method(method, RequestBody.create(body, mediaType));
        if (url.contains("uploads")) {
            builder.addHeader("Authorization", String.format("Bearer %s", this.stravaData.getString("access_token")));
        }
        final Request request = builder.build();
        // OkHttp runs these methods on a worker thread, so shared state is only touched through
        // mainHandler posts.
        Callback callback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                StravaUploader.reportError(StravaUploader.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Try-with-resources closes the response body on every path.
                    try (ResponseBody responseBody = response.body()) {
                        // The body is parsed before the status check so both branches get the
                        // JSON. A parse failure or a non-object reply ends up in the catch below.
                        final JsonObject jsonObject = (JsonObject) ConfigLoader.parse(responseBody.string());
                        if (response.isSuccessful()) {
                            TappedApp.mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The "token" test runs before "uploads", so a URL containing
                                    // both takes the token branch.
                                    if (url.contains("token")) {
                                        if (url.contains("refresh_token")) {
                                            // A refresh reply is merged into the stored
                                            // credentials, while a first grant replaces them
                                            // outright.
                                            StravaUploader.this.stravaData.map.putAll(jsonObject.values);
                                        } else {
                                            StravaUploader.this.stravaData = jsonObject;
                                        }
                                        JsonObject pending = StravaUploader.this.pendingActivity;
                                        if (pending != null) {
                                            // This must follow the credential update because
                                            // uploadActivity reads access_token from stravaData.
                                            // It runs synchronously, so the pending log is cleared
                                            // only after its request is queued.
                                            StravaUploader.this.uploadActivity(pending);
                                            StravaUploader.this.pendingActivity = null;
                                        }
                                        AppPrefs.savePlist("stravaData", StravaUploader.this.stravaData);
                                    } else if (url.contains("uploads")) {
                                        StravaUploader.this.lastPost.map.putAll(jsonObject.values);
                                        AppPrefs.savePlist("stravaLastPost", StravaUploader.this.lastPost);
                                        TappedApp.showSpinner("");
                                        // The poller starts 4000 ms after the upload is accepted,
                                        // while the spinner stays visible.
                                        TappedApp.mainHandler.postDelayed(new StravaUploadPoller(StravaUploader.this), 4000L);
                                    }
                                }
                            });
                        } else {
                            // Non-2xx replies pass the parsed body, status code and URL to the
                            // error task on the main thread.
                            TappedApp.mainHandler.post(new StravaErrorTask(StravaUploader.this, jsonObject, response.code(), url));
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    StravaUploader.reportError(StravaUploader.this, e);
                }
            }
        };
        return TappedApp.httpClient.enqueue(request, callback);
    }
}
