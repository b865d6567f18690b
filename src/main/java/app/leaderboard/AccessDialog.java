/*
 * Shows a gate dialog driven by the session's addressCollectionDictionary settings, asking for an
 * email address or an access key depending on accessMode. The constructor reads the settings and
 * onCreate sets host. onCreateDialog builds the view and stores nameField and dialog, which submit
 * relies on. Submission runs from the Send button and from the keyboard's Done action, and an
 * accepted entry sets the providedEmail preference and cancels the dialog. Email mode also posts
 * the address as JSON to the configured url and offers a Skip button.
 */
package app.leaderboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.ApiClient;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.sync.ResponseHandler;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class AccessDialog extends DialogFragment
{
  public BaseActivity	host;
  public EditText	nameField;
  public AlertDialog	dialog;
  public JsonObject	settings;

  /**
   * Runs at construction, so the session config must already hold addressCollectionDictionary
   * whenever the fragment is created, including when the framework re-creates it through this
   * no-argument constructor.
   */
  public AccessDialog() { super(); settings = (JsonObject)TappedApp.userSession.config.values.get("addressCollectionDictionary"); }

  @Override public void			onActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState);  getDialog().getWindow().getAttributes().windowAnimations = R.style.UpDownAnimation; }
  @Override public void			onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); host = (BaseActivity)getActivity(); }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View view = host.getLayoutInflater().inflate(R.layout.accessview, null);
    ImageView background = (ImageView)view.findViewById(R.id.homeBackground);

    ((TextView) view.findViewById(R.id.message)).setText(settings.getString("message"));

    // A summer session tries the summer background first; a lookup result of 0 falls back to the
    // default drawable.
    int id = 0;

    if(TappedApp.userSession.isSummer)
      id = TappedApp.getDrawableId("homebackground_summer");

    if(id == 0)
      id = TappedApp.getDrawableId("homebackground");

    background.setImageResource(id);

    AlertDialog.Builder builder = new AlertDialog.Builder(host);

    builder.setView(view);
    builder.setTitle(getArguments().getString("pageTitle"));
    // No listener here: AlertDialog dismisses after a button listener runs, so the real handler is
    // set in onShow to keep the dialog open on invalid input.
    builder.setPositiveButton("Send", null);

    if(settings.getString("accessMode").equals("email"))
    {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which) { }
      };

      builder.setNegativeButton("Skip", listener);
      // Recorded, in Unix seconds, each time the dialog is built in email mode, not when Skip is
      // pressed.
      AppPrefs.putInt("emailCheckDate", (int)(System.currentTimeMillis() / 1000));
    }

    dialog = builder.create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override public void onShow(DialogInterface dialogInterface)
      {
	Button poitiveButton = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

	poitiveButton.setOnClickListener(new View.OnClickListener()
	{
	  @Override public void onClick(View view) { if(!submit(AccessDialog.this)) TappedApp.showToast(settings.getString("accessMode").equals("email") ? "The email address is invalid" : "The access code is invalid", 17); }
	});
      }
    });

    background.setOnTouchListener(new View.OnTouchListener()
    {
      @Override public boolean onTouch(View v, MotionEvent event)
      {
	if(host.getCurrentFocus() != null) 
	  ((InputMethodManager) host.getSystemService(host.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameField.getApplicationWindowToken(), 0);

	return(true);
      }
    });

    ((ImageView) view.findViewById(R.id.logo)).setImageResource(TappedApp.getDrawableId(settings.getString("logoImage")));

    nameField = (EditText)view.findViewById(R.id.name);
    nameField.setHint(settings.getString("placeholder"));
    nameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      // Submit's result decides whether the Done action is consumed; other actions return false
      // and get default handling.
      @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) { return(actionId == EditorInfo.IME_ACTION_DONE ? submit(AccessDialog.this) : false); }
    });

    return(dialog);
  }

  /**
   * Returns true only for an accepted entry, and needs onCreateDialog to have set nameField and
   * dialog. Example: with accessMode key and accessKey abc, typing ' abc ' trims to abc and is
   * accepted.
   */
  public static boolean submit(AccessDialog accessDialog)
  {
    boolean rc = false;

    String value = accessDialog.nameField.getText().toString().trim();

    if(accessDialog.settings.getString("accessMode").equals("email"))
    {
      // find(0) accepts the text when the pattern matches anywhere in it from the first character
      // on, unless the pattern itself is anchored.
      if(value == null || !ConfigLoader.emailPattern.matcher(value).find(0))
	return(rc);

      JSONObject postData = new JSONObject();

      try
      {
	String url = accessDialog.settings.getString("url");

	postData.put("address", accessDialog.nameField.getText().toString().trim());

	ApiClient api = TappedApp.httpClient;
	String body = postData.toString();
	AccessCallback callback = new AccessCallback(accessDialog);

	MediaType mediaType = MediaType.get("application/json; charset=utf-8");
	Request.Builder request = new Request.Builder();

	request.url(url);
	RequestBody requestBody = RequestBody.create(body, mediaType);
	request.method("POST", requestBody);

	// enqueue sends asynchronously, so the lines below run before any response arrives; a failure
	// while building the request is only printed and the entry is still accepted.
	api.enqueue(request.build(), new ResponseHandler(api, callback));
      }

      catch(Exception e) { System.out.println(e.getMessage()); }

      AppPrefs.putBoolean("providedEmail", true);

      accessDialog.dialog.cancel();
      rc = true;
    }

    else if(accessDialog.settings.getString("accessMode").equals("key"))
    {
      // Exact, case-sensitive match against the trimmed input; any other accessMode value leaves
      // rc false.
      if(value.equals(accessDialog.settings.getString("accessKey")))
      {
      	AppPrefs.putBoolean("providedEmail", true);

	accessDialog.dialog.cancel();
	rc = true;
      }
    }

    return(rc);
  }
}
