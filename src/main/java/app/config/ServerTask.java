package app.config;

import app.config.codec.JsonCodec;
import app.config.json.ResponseParser;
import app.core.ValueNode;
import app.model.SharingSession;
import app.model.Listener;
import app.sync.ApiClient;
import app.util.Network;
import app.util.SafeVector;
import app.util.StringUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The session's server task. Each round signs in when needed (POST account/create once, then
 * POST account/login for an access token), sends the queued requests, then reads the session's
 * state (SyncRequest). The HTTP exchange runs on a worker thread; its results are applied on the
 * main thread. Without a network no round starts; a failed round leaves the requests queued.
 */
public class ServerTask implements TaskRunner, Listener {
	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	public final AppImpl session;
	/** Told of the requests that got through (22/2048) or failed for good (22/4096). */
	public final EventDispatcher access = new EventDispatcher("Access");
	public final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "SharingServer");
			thread.setDaemon(true);
			return thread;
		}
	});
	public final Runnable poll = new Runnable() {
		@Override
		public void run() {
			runNow();
		}
	};
	public boolean running;
	/** Set while a round is out; a runNow meanwhile asks for another round after it. */
	public boolean busy;
	public boolean again;

	public ServerTask(AppImpl session) {
		this.session = session;
		access.addListener(this);
	}

	public void start() {
		running = true;
		runNow();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void runNow() {
		if (!running) {
			return;
		}
		if (busy) {
			again = true;
			return;
		}
		if (!Network.isOnline(session.appContext.androidContext)) {
			schedule();
			return;
		}
		final Round round = new Round();
		ValueNode account = session.settings.getAccountNode();
		if (account != null) {
			round.username = account.getString("un");
			round.password = account.getString("psw");
		}
		round.apiKey = session.settings.apiKey;
		round.baseUrl = "https://" + session.settings.baseUrl;
		round.token = session.settings.getToken();
		round.now = session.getTime();
		new ApiClient();
		round.client = ApiClient.client;
		for (BaseRequest request : session.eventStore.requestQueue.pending) {
			round.add(request);
		}
		round.add(new SyncRequest(session, SyncRequest.SELF, null));
		round.add(new SyncRequest(session, SyncRequest.TICKETS, null));
		if (!session.groups.paused) {
			round.add(new SyncRequest(session, SyncRequest.GROUPS, null));
		}
		if (!session.users.paused) {
			for (String code : session.users.invites) {
				round.add(new SyncRequest(session, SyncRequest.INVITE, code));
			}
		}
		busy = true;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				round.exchange();
				session.handler.handler.post(new Runnable() {
					@Override
					public void run() {
						apply(round);
					}
				});
			}
		});
	}

	/** Plans the next round after the session's poll interval. */
	public void schedule() {
		session.handler.handler.removeCallbacks(poll);
		if (running && session.pollInterval > 0) {
			session.handler.handler.postDelayed(poll, session.pollInterval);
		}
	}

	public void apply(Round round) {
		busy = false;
		if (round.created) {
			session.settings.storeCredentials(round.username, round.password);
		}
		if (round.signedIn) {
			session.settings.storeToken(round.token, round.valid);
		}
		for (Call call : round.calls) {
			if (call.reply != null) {
				session.status = AppImpl.STATUS_SIGNED_IN;
				apply(call.request, call.reply);
			}
		}
		if (again) {
			again = false;
			runNow();
		} else {
			schedule();
		}
	}

	/**
	 * Parses the reply into the request and runs it. A refused access token is forgotten and the
	 * request stays queued for the next round; otherwise it leaves the queue.
	 */
	public void apply(BaseRequest request, String reply) {
		request.cancel();
		ParseHandler handler = request.activeHandler;
		new ResponseParser().parse(reply, handler);
		ValueNode root = JsonCodec.parse(reply);
		request.response = (root == null) ? null : root.getChild("response");
		boolean refused = "invalid_access".equals(handler.error);
		if (request instanceof TicketRequest) {
			TicketRequest ticketRequest = (TicketRequest) request;
			AccessTask.AccessCallback callback = new AccessTask.AccessCallback(new AccessTask(session, access, ticketRequest));
			if (!refused) {
				session.eventStore.requestQueue.pending.removeElement(request);
			}
			if ("ok".equals(handler.result)) {
				callback.onSuccess(request, request.response);
			} else {
				callback.onError(request, handler.error == null ? "failed" : handler.error);
			}
			return;
		}
		if (refused) {
			session.settings.clearToken();
			return;
		}
		session.eventStore.requestQueue.pending.removeElement(request);
		request.execute();
	}

	/** A ticket request got through (2048) and is applied, or failed for good (4096). */
	@Override
	public void dispatchEvent(SharingSession context, int type, int flags, Object data) {
		if (type != EventDispatcher.REQUEST_EVENT) {
			return;
		}
		if ((flags & 2048) != 0) {
			((BaseRequest) data).execute();
		} else if ((flags & EventDispatcher.REQUEST_FAILED) != 0) {
			HistoryLog.log(4, "[ServerTask] Request failed: " + data.getClass().getSimpleName());
		}
	}

	/** One request as sent: method, URL and body text, and the reply text once it came. */
	public static class Call {
		public BaseRequest request;
		public String path;
		public String body;
		public String reply;
	}

	/** What one round needs and brings back; exchange runs on the worker thread only. */
	public static class Round {
		public OkHttpClient client;
		public String apiKey;
		public String baseUrl;
		public String username;
		public String password;
		public String token;
		public long valid;
		public long now;
		public boolean created;
		public boolean signedIn;
		public final SafeVector<Call> calls = new SafeVector<Call>();

		public void add(BaseRequest request) {
			Call call = new Call();
			call.request = request;
			StringBuilder path = new StringBuilder();
			boolean post = request.appendPath(path);
			call.path = path.toString();
			if (post) {
				ValueNode body = request.body();
				call.body = (body == null) ? "{}" : JsonCodec.write(body);
			}
			calls.addElement(call);
		}

		public void exchange() {
			try {
				if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
					JsonValue body = new JsonValue(JsonValue.JSON_OBJECT);
					body.putString("api_key", apiKey);
					ValueNode account = signIn(client, "account/create", body);
					username = account.getString("username");
					password = account.getString("password");
					created = true;
				}
				if (StringUtils.isEmpty(token)) {
					JsonValue body = new JsonValue(JsonValue.JSON_OBJECT);
					body.putString("username", username);
					body.putString("password", password);
					body.putString("api_key", apiKey);
					ValueNode access = signIn(client, "account/login", body);
					token = access.getString("access_token");
					valid = now + access.getLong("expires_in") * 1000L;
					signedIn = true;
				}
				for (Call call : calls) {
					Request.Builder builder = new Request.Builder().url(baseUrl + call.path)
							.header("Authorization", "Bearer " + token);
					if (call.body != null) {
						builder.post(RequestBody.create(call.body, JSON));
					}
					try (Response response = client.newCall(builder.build()).execute()) {
						call.reply = response.body().string();
					}
				}
			} catch (IOException | RuntimeException x) {
				HistoryLog.log(4, "[ServerTask] Round failed: " + x);
			}
		}

		/** Posts to an account path; returns the reply's "response", or throws when refused. */
		public ValueNode signIn(OkHttpClient client, String path, ValueNode body) throws IOException {
			Request request = new Request.Builder().url(baseUrl + path)
					.post(RequestBody.create(JsonCodec.write(body), JSON)).build();
			try (Response response = client.newCall(request).execute()) {
				ValueNode root = JsonCodec.parse(response.body().string());
				ValueNode reply = (root == null) ? null : root.getChild("response");
				if (reply == null || !"ok".equals(root.getString("result"))) {
					throw new IOException(path + " refused (" + response.code() + ")");
				}
				return reply;
			}
		}
	}
}
