package com.welriria.apis;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.ConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * A DialogFragment subclass that presents an HTML page in a WebView.
 */
public class WebViewController extends DialogFragment {

	public static final String LOG_TAG = "WebView";

	/** Keys that can be provided via the arguments bundle.  File URLs must include the file:// protocol. */
	public static final String kString = "string";
	public static final String kURL = "url";
	public static final String kMessage = "message";
	public static final String kHandoff = "handoff";
	public static final String kZoom = "zoom";

	/** The buttons on the webview pane to back and forward the view. */
	public ImageButton fButton;
	public ImageButton bButton;
	public Button doneButton;
	/** The webview that hosts the page contents. */
	public WebView wView;

	/** The arguments specified at creation. */
	public Bundle args = new Bundle();
	/** The activity hosting the fragment. */
	public BaseActivity activity; 

	/**
	 * Constructor with no arguments bundle.
	 */
	public WebViewController() {
		args.putBoolean("rotatable", true);
		setArguments(args);
	}

	/**
	 * Fades the given web view in.
	 */
	private void animate(WebView view) {
		view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
	}

	/**
	 * Returns a controller that loads the URL in the given JSON object.
	 */
	public static WebViewController newInstance(JsonObject config) {
		WebViewController dialog = new WebViewController();
		dialog.getArguments().putString(kURL, config.getString(kURL));
		return dialog;
	}

	/**
	 * Returns a controller that loads the given URL and title.
	 */
	public static WebViewController newInstance(String url, String pageTitle) {
		WebViewController dialog = new WebViewController();
		Bundle args = dialog.getArguments();
		args.putString(kURL, url);
		args.putString("pageTitle", pageTitle);
		return dialog;
	}

	/**
	 * Returns a controller that shows the given HTML content and title.
	 */
	public static WebViewController newInstanceWithString(String content, String pageTitle) {
		WebViewController dialog = new WebViewController();
		Bundle args = dialog.getArguments();
		args.putString(kString, content);
		args.putString("pageTitle", pageTitle);
		return dialog;
	}

	/**
	 * Sets the dialog window animation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getShowsDialog()) {
			getDialog().getWindow().getAttributes().windowAnimations = R.style.UpDownAnimation;
		}
	}

	/**
	 * Keeps a reference to the hosting activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity)getActivity(); 
	}

	/**
	 * Clears the options menu for the fragment.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	/**
	 * Creates the view controlled by the fragment, wires in the button handlers and loads
	 * the content given in the arguments or the saved state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragview_web, container, false);
		args = getArguments();
		setHasOptionsMenu(true);
		var bar = (RelativeLayout) view.findViewById(R.id.buttonBar);
		bar.setBackgroundColor(TappedApp.appContext.getColor(R.color.barThemeColor) | 0xff000000);
		fButton = (ImageButton) view.findViewById(R.id.forwardButton);
		fButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wView.canGoForward()) wView.goForward(); 
			}
		});
		bButton = (ImageButton) view.findViewById(R.id.backButton);
		bButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wView.canGoBack()) wView.goBack(); 
			}
		});
		doneButton = (Button) view.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss(); 
			}
		});
		wView = (WebView) view.findViewById(R.id.webview);
		WebSettings ws = wView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setLoadsImagesAutomatically(true);
	    ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);
		ws.setLoadWithOverviewMode(true);
		ws.setDomStorageEnabled(true);
		wView.setWebChromeClient(new WebChromeClient());
		wView.setWebViewClient(new PageWebViewClient());
		if (savedInstanceState != null) {
			wView.restoreState(savedInstanceState);
		} else if (args.getString(kString) != null) {
			wView.loadDataWithBaseURL(null, ConfigLoader.htmlPrefix + args.getString(kString), "text/html", "utf-8", null);
		} else {
			String url = args.getString(kURL);
			if (url != null) {
				if (!url.contains("://")) url = "http://" + url;
				else if (url.startsWith("dynamic://")) url = TappedApp.userSession.getDynamicUrl();
				else if (url.startsWith("file://")) {
					// add a file extension if it doesn't have one
					Pattern p = Pattern.compile(".*\\.[a-z0-9]*$");
					if (!p.matcher(url).matches()) url += ".html";
					else if (url.endsWith(".pdf")) {
						// for PDFs, copy it to the cache directory, then open it in the PDF viewer
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String path = url.substring(7);
						Uri uri = null;
						String fname = args.getString("pageTitle") + ".pdf";
						try {
							File file = new File(TappedApp.appContext.getCacheDir(), fname);
							try (InputStream in = TappedApp.appContext.getAssets().open("pdfs/" + path);
									OutputStream out = new FileOutputStream(file)) {
								byte[] buffer = new byte[4096];
								int numBytesRead;
								while ((numBytesRead = in.read(buffer)) > 0) {
									out.write(buffer, 0, numBytesRead);
								}
							}
							uri = FileProvider.getUriForFile(TappedApp.appContext, TappedApp.packageName, file);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (uri != null) {
							intent.setDataAndType(uri, "application/pdf");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								TappedApp.showToast("Unable to display PDF document", Toast.LENGTH_SHORT);
							}
						} else TappedApp.showToast("Unable to display PDF document", Toast.LENGTH_SHORT);
						activity.getSupportFragmentManager().popBackStack();
						return null;
					}
				}
				if (TappedApp.isNetworkConnected() || url.startsWith("file://")) {
					wView.getSettings().setUseWideViewPort(true);
					if (url.endsWith(".pdf") || url.endsWith(".docx")) {
						try {
							url = "http://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					wView.loadUrl(url);
				}
			}
		}
		return view;
	}

	/**
	 * Handles clean up in the webview.
	 */
	@Override
	public void onDestroyView() {
		wView.loadUrl("");
		super.onDestroyView();
	}

	/**
	 * Pauses the webview and hides the spinner.
	 */
	@Override
	public void onPause() {
		wView.onPause();
		TappedApp.showSpinner(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();		
		wView.onResume();
	}

	/**
	 * Saves this fragment's state in the given Bundle. 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			wView.saveState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		TappedApp.logAnalyticsEvents(String.format("Web Page: %s", args.getString("pageTitle")), String.format("Web URL: %s",
				args.getString("url")), null); 
		if (getShowsDialog()) {
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) wView.getLayoutParams();
			margin.topMargin = 0;
			wView.setLayoutParams(margin);
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			doneButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the navigation buttons and the spinner as pages load, hands links with other protocols
	 * to other apps, shows PDF and Word documents through the Google Docs viewer and asks the user
	 * what to do about invalid certificates.
	 */
	public class PageWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			TappedApp.showSpinner("");
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			bButton.setEnabled(view.canGoBack());
			fButton.setEnabled(view.canGoForward());
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			TappedApp.showSpinner(null);
			bButton.setEnabled(view.canGoBack());
			fButton.setEnabled(view.canGoForward());
			if (args.containsKey(kMessage)) {
				TappedApp.showAlertDialog(0, "", args.getString(kMessage));
				args.remove(kMessage);
			}
		}
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Log.e("Error", error.getDescription().toString() );
		}
		// Called when an SSL error is returned on a page load.
		// If the resource says so, it stops loading; otherwise it tells the user the
		// certificate is invalid, and either button stops loading.
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			if (TappedApp.appContext.getResources().getBoolean(R.bool.cancelLoadOnSSLError)) {
				handler.cancel();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
				builder.setMessage("A Security Certificate is Invalid");
				builder.setPositiveButton("Continue", new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}});
				builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}});
				final AlertDialog dialog = builder.create();
				dialog.show();
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
		}
		// Links with other protocols are handed to other apps and close the page; PDF and
		// Word documents are also loaded through the Google Docs viewer.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if (url.startsWith("http") || url.startsWith("file")) {
				if (!url.contains("docs.google.com/viewer") && (url.endsWith(".pdf") || url.endsWith(".docx"))) {
					try {
						url = "http://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
						wView.loadUrl(url);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			} else {
				var intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				activity.getSupportFragmentManager().popBackStack();
				return true;
			}
		}
	}
}
