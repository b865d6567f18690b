/*
 * Client for a REST service that records how long a device stayed at a lift. A singleton created
 * at class load reads a saved token from preferences and authenticates if none is found.
 * reportDwell builds a wait_time payload, keeps it as pendingWaitTime and POSTs it. sendRequest
 * sends JSON asynchronously and applies each response on the main thread. A successful auth saves
 * the token and resends any pending payload, and a successful wait_times call clears it. A 401 on
 * any other path triggers authenticate, which completes that retry loop.
 */
package app.sync;

import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.codec.DataNumber;
import app.codec.DateValue;
import app.codec.JsonObject;
import app.util.DataUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DwellApiClient {
   /**
    * Holds the token under dwellAppToken. It is persisted as plist text under the dwellAuthData
    * preference, so a later launch reuses it.
    */
   public JsonObject authData;
   /**
    * The last reported wait time not yet confirmed. It is kept so that a successful
    * re-authentication can resend it, and it is cleared once a wait_times request succeeds.
    */
   public JsonObject pendingWaitTime;
   public static String baseUrl;
   public static final DwellApiClient INSTANCE;

   static {
      String appName = TappedApp.packageName;
      // Built when the class first loads, so any authenticate call from the constructor happens at
      // that moment.
      INSTANCE = new DwellApiClient();
   }

   public DwellApiClient() {
      try {
         float scale = TappedApp.density;
         baseUrl = "https://service.example/api/v1/";
         authData = (JsonObject) AppPrefs.readPlist("dwellAuthData");
         // readPlist returns null for a missing or unparsable saved value. The empty object used
         // instead has no token, so authentication follows.
         if (authData == null) {
            authData = new JsonObject();
         }

         if (authData.getString("dwellAppToken") == null) {
            authenticate();
         }
      } catch (Exception ex) {
         // DO NOTHING
      }
   }


   /**
    * Builds an auth path carrying app_id from the session's resort id and auth_id from the resort
    * data's masterID, then POSTs it with no JSON body. sendRequest adds no Authorization header to
    * auth paths.
    */
   public final void authenticate() {
      String device = "auth";
      StringBuilder urlString = DataUtil.newBuilder(device);
      device = DataUtil.appendFormat("?app_id=%s", new Object[]{TappedApp.userSession.getResortId()}, urlString);
      device = DataUtil.newBuilder(device)
         .append(String.format("&auth_id=%s", TappedApp.userSession.resortData.getString("masterID"))).toString();
      sendRequest(null, device, "POST");
   }

   /**
    * Does nothing while offline. The data must hold dwellEnter, time_of_exit, lift_id (an object
    * with masterID) and confidence, or this throws. duration is exit minus enter, truncated to a
    * long: enter 1000.0 and exit 1125.7 give 125.
    */
   public void reportDwell(JsonObject data) {
      if (TappedApp.isNetworkConnected()) {
         JsonObject waitTime = new JsonObject();
         double start = ((DataNumber) data.map.get("dwellEnter")).doubleValue;
         double finish = ((DataNumber) data.map.get("time_of_exit")).doubleValue;
         waitTime.putString("time_of_exit", DateFormatter.format(DateValue.toDate(finish)));
         waitTime.put("duration", new DataNumber((long) (finish - start)));
         ConfigValue id = data.map.get("lift_id");
         id = ((JsonObject) id).map.get("masterID");
         waitTime.put("lift_id", id);
         id = data.map.get("confidence");
         waitTime.put("confidence", id);
         waitTime.put("device_type", new DataNumber(1));
         // Stored before sending, so that a 401 followed by a successful re-authentication resends
         // this same payload.
         pendingWaitTime = new JsonObject();
         pendingWaitTime.put("wait_time", waitTime);
         ProfileManager ps = ProfileManager.instance;
         String input = "wait_times";
         String path = String.format(input, ps.getUid());
         sendRequest(pendingWaitTime, path, "POST");
      }
   }

   public final Call sendRequest(final JsonObject request, final String path, final String httpMethod) {
      Call httpCall;
      StringBuilder builder = new StringBuilder();
      String urlString = DataUtil.concat(builder, baseUrl, path);
      MediaType mediaType = MediaType.get("application/json;charset=UTF-8");
      String jsonString = ConfigLoader.toJson(request);
      // A null request, as sent by authenticate, becomes an empty body. OkHttp requires a body for
      // POST.
      if (jsonString == null) {
         jsonString = "";
      }
      Request.Builder requestSpec = new Request.Builder();
      requestSpec.url(urlString);
      requestSpec.method(httpMethod, RequestBody.create(jsonString, mediaType));
      // Auth requests go out without a bearer token; every other path sends the current
      // dwellAppToken.
      if (!path.startsWith("auth")) {
         CharSequence tokenStr = authData.getString("dwellAppToken");
         String tokenHeader = String.format("Bearer %s", tokenStr);
         requestSpec.addHeader("Authorization", tokenHeader);
      }
      Request req = requestSpec.build();
      // The call runs asynchronously. The callback thread only parses the body, and every state
      // change is posted to mainHandler, so authData and pendingWaitTime are only changed on the
      // main thread.
      httpCall = TappedApp.httpClient.enqueue(req, new Callback() {
         @Override
         public void onResponse(Call call, Response response) {
            try {
               ResponseBody jsonString = response.body();
               try {
                  // A body that is not a JSON object fails here. The catch below closes the body
                  // and rethrows, and the outer catch discards the error.
                  final JsonObject json = (JsonObject) ConfigLoader.parseJson(jsonString.string());
                  if (response.isSuccessful()) {
                     TappedApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           String error = json.getString("error");
                           if (error != null) {
                              new Exception(error);
                           } else if (path.startsWith("auth")) {
                              authData.put("dwellAppToken", json.map.get("token"));
                              AppPrefs.savePlist("dwellAuthData", authData);
                              DwellApiClient client = DwellApiClient.this;
                              JsonObject pending = client.pendingWaitTime;
                              if (pending != null) {
                                 client.sendRequest(pending, String.format("wait_times", ProfileManager.instance.getUid()), "POST");
                              }
                           } else if (path.startsWith("wait_times")) {
                              pendingWaitTime = null;
                           }
                        }
                     });
                  } else {
                     // A 401 on a non-auth path re-authenticates, and the auth success branch then
                     // resends pendingWaitTime. A 401 on auth itself does not trigger another auth
                     // request.
                     if (response.code() == 401) {
                        TappedApp.mainHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              if (!path.startsWith("auth")) {
                                 DwellApiClient client = DwellApiClient.this;
                                 client.authenticate();
                              }
                           }
                        });
                     }
                     String error = String.format("%s\n%s", json.getString("error"), path);
                     new Exception(error);
                  }
               } catch (Throwable e1) {
                  // Closes the body on error and attaches any close failure as suppressed before
                  // rethrowing into the outer catch.
                  if (jsonString != null) {
                     try {
                        jsonString.close();
                     } catch (Throwable e2) {
                        e1.addSuppressed(e2);
                     }
                  }
                  throw e1;
               }
               jsonString.close();
            } catch (Exception ex) {
            }
         }

         // Network failures are ignored. pendingWaitTime stays set until a later auth success
         // resends it or the next reportDwell replaces it.
         @Override
         public void onFailure(Call call, IOException e) {
         }
      });
      return httpCall;
   }
}
