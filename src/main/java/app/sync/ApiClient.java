package app.sync;

import java.io.File;
import java.io.IOException;

import com.welriria.app.TappedApp;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one OkHttp client, with a disk cache, and the asynchronous calls made on it. When the
 * system property standin.url is set (for example http://127.0.0.1:8080), every request goes to
 * that server instead, keeping its path and query, with the original host in X-Original-Host.
 */
public class ApiClient {
	public static final String STANDIN_PROPERTY = "standin.url";
	public static final long CACHE_SIZE = 10L * 1024 * 1024;

	public static OkHttpClient client;

	public ApiClient() {
		if (client == null) {
			client = buildClient();
		}
	}

	public static OkHttpClient buildClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		if (TappedApp.appContext != null) {
			builder.cache(new Cache(new File(TappedApp.appContext.getCacheDir(), "http"), CACHE_SIZE));
		}
		String standin = System.getProperty(STANDIN_PROPERTY);
		if (standin != null && standin.length() > 0) {
			builder.addInterceptor(new StandinInterceptor(HttpUrl.get(standin)));
		}
		return builder.build();
	}

	/** Sends the request asynchronously; the callback runs on OkHttp's thread. */
	public Call enqueue(Request request, okhttp3.Callback callback) {
		Call call = client.newCall(request);
		call.enqueue(callback);
		return call;
	}

	/** Sends every request to the stand-in server, keeping path and query. */
	public static class StandinInterceptor implements Interceptor {
		public final HttpUrl target;

		public StandinInterceptor(HttpUrl target) {
			this.target = target;
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();
			HttpUrl url = request.url();
			HttpUrl redirected = url.newBuilder()
					.scheme(target.scheme())
					.host(target.host())
					.port(target.port())
					.build();
			Request moved = request.newBuilder()
					.url(redirected)
					.header("X-Original-Host", url.host())
					.build();
			return chain.proceed(moved);
		}
	}

	/**
	 * Told the outcome of a call made through a ResponseHandler: the body text of a successful
	 * reply, or the failure (an IOException, also for a reply with a failing status).
	 */
	public abstract static class Callback {
		public void onSuccess(String body) {
		}

		public abstract void onFailure(Exception e);
	}
}
