package app.sync;

import com.welriria.app.TappedApp;

import app.util.DataUtil;

import java.io.IOException;

public class DwellApiClient {
   public d.b.a.h_2 authData;
   public d.b.a.h_2 pendingWaitTime;
   public static String baseUrl;
   public static final DwellApiClient instance;

   static {
      String appName = TappedApp.packageName;
      instance = new DwellApiClient();
   }

   public DwellApiClient() {
      try {
         float scale = TappedApp.density;
         baseUrl = "https://service.example/api/v1/";
         authData = (d.b.a.h_2) AppPrefs.readPlist("dwellAuthData");
         if (authData == null) {
            authData = new d.b.a.h_2();
         }

         if (authData.z("dwellAppToken") == null) {
            authenticate();
         }
      } catch (Exception ex) {
         // DO NOTHING
      }
   }


   public final void authenticate() {
      String device = "auth";
      StringBuilder urlString = DataUtil.newBuilder(device);
      device = DataUtil.appendFormat("?app_id=%s", new Object[]{TappedApp.userSession.getAppId()}, urlString);
      device = DataUtil.newBuilder(device)
         .append(String.format("&auth_id=%s", TappedApp.userSession.userData.z("masterID"))).toString();
      sendRequest(null, device, "POST");
   }

   public void reportDwell(d.b.a.h_2 data) {
      if (TappedApp.isNetworkConnected()) {
         d.b.a.h_2 waitTime = new d.b.a.h_2();
         double start = ((d.b.a.i_2) data.b.get("dwellEnter")).d_4;
         double finish = ((d.b.a.i_2) data.b.get("time_of_exit")).d_4;
         waitTime.x("time_of_exit", DateFormatter.format(d.b.a.g_2.h(finish)));
         waitTime.put("duration", new d.b.a.i_2((long) (finish - start)));
         d.b.a.j_2 id = data.b.get("lift_id");
         id = ((d.b.a.h_2) id).b.get("masterID");
         waitTime.put("lift_id", id);
         id = data.b.get("confidence");
         waitTime.put("confidence", id);
         waitTime.put("device_type", new d.b.a.i_2(1));
         pendingWaitTime = new d.b.a.h_2();
         pendingWaitTime.put("wait_time", waitTime);
         ProfileManager ps = ProfileManager.instance;
         String input = "wait_times";
         String path = String.format(input, ps.getUserId());
         sendRequest(pendingWaitTime, path, "POST");
      }
   }

   public final i.f_2 sendRequest(final d.b.a.h_2 request, final String path, final String httpMethod) {
      i.f_2 httpCall;
      StringBuilder builder = new StringBuilder();
      String urlString = DataUtil.concat(builder, baseUrl, path);
      i.b0 mediaType = i.b0.b("application/json;charset=UTF-8");
      String jsonString = ConfigLoader.toJson(request);
      if (jsonString == null) {
         jsonString = "";
      }
      i.e0.a_2 requestSpec = new i.e0.a_2();
      requestSpec.g(urlString);
      requestSpec.e(httpMethod, i.g0.c(jsonString, mediaType));
      if (!path.startsWith("auth")) {
         CharSequence tokenStr = authData.z("dwellAppToken");
         String tokenHeader = String.format("Bearer %s", tokenStr);
         requestSpec.a("Authorization", tokenHeader);
      }
      i.e0 req = requestSpec.b();
      httpCall = TappedApp.httpClient.enqueue(req, new i.g_2() {
         @Override
         public void a(i.f_2 call, i.h0 response) {
            try {
               i.j0 jsonString = response.h;
               try {
                  final d.b.a.h_2 json = (d.b.a.h_2) ConfigLoader.parseJson(jsonString.K());
                  if (response.I()) {
                     TappedApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           String error = json.z("error");
                           if (error != null) {
                              new Exception(error);
                           } else if (path.startsWith("auth")) {
                              authData.put("dwellAppToken", json.b.get("token"));
                              AppPrefs.savePlist("dwellAuthData", authData);
                              DwellApiClient client = DwellApiClient.this;
                              d.b.a.h_2 pending = client.pendingWaitTime;
                              if (pending != null) {
                                 client.sendRequest(pending, String.format("wait_times", ProfileManager.instance.getUserId()), "POST");
                              }
                           } else if (path.startsWith("wait_times")) {
                              pendingWaitTime = null;
                           }
                        }
                     });
                  } else {
                     if (response.e == 401) {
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
                     String error = String.format("%s\n%s", json.z("error"), path);
                     new Exception(error);
                  }
               } catch (Throwable e1) {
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

         @Override
         public void b(i.f_2 call, IOException e) {
         }
      });
      return httpCall;
   }
}
