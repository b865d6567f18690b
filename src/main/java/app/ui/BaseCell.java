package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.ConfigLoader;

/**
 * A home screen tile: a layout holding a full-size "button" behind a "title" and an "image", built
 * from its entry in the Home configuration. Subclasses add their own views and broadcast actions
 * to "filter"; the receiver hands each broadcast to update().
 */
public abstract class BaseCell extends FrameLayout {
    /** Set by HomeViewController before any cell is built. */
    public static BaseActivity hostActivity;
    public static int tileColor;
    public static int valueColor;
    public static Typeface titleFace;
    public static Typeface standardFace;
    private static Drawable.ConstantState defaultBackground;

    public View button;
    public TextView title;
    public ImageView imageView;
    public JsonObject dictionary;
    public int tintColor;
    public boolean displaysImage;
    public final IntentFilter filter = new IntentFilter();
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    public BaseCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseCell(Context context, int layout, JsonObject config) {
        super(context);
        dictionary = config;
        LayoutInflater.from(context).inflate(layout, this, true);
        button = findViewById(R.id.button);
        title = findViewById(R.id.title);
        imageView = findViewById(R.id.image);
        String tint = config.getString("tintColor");
        tintColor = (tint != null) ? ConfigLoader.parseColor(tint) : TappedApp.userSession.defaultColor;
        if (button != null && defaultBackground != null)
            button.setBackground(defaultBackground.newDrawable().mutate());
    }

    /**
     * Builds the tile background shared by all cells from tileColor: the colour itself, and a
     * darker shade while pressed.
     */
    public static void setDefaultBackground() {
        StateListDrawable background = new StateListDrawable();
        float[] hsv = new float[3];
        Color.colorToHSV(tileColor, hsv);
        hsv[2] *= 0.7f;
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.HSVToColor(Color.alpha(tileColor), hsv)));
        background.addState(new int[0], new ColorDrawable(tileColor));
        defaultBackground = background.getConstantState();
    }

    /**
     * Shows "shortName", or else the title of the module the tile opens; "hideTitle" hides it.
     */
    public TextView setTitle() {
        if (title == null)
            return null;
        if (dictionary.getBoolean("hideTitle")) {
            title.setVisibility(View.GONE);
            return title;
        }
        String text = dictionary.getString("shortName");
        if (text == null && hostActivity != null && hostActivity.controllers != null && dictionary.containsKey("baseExplainText")) {
            JsonObject module = hostActivity.findMatchingController(dictionary);
            text = (module != null) ? module.getString("fragmentTitle") : null;
        }
        title.setVisibility(View.VISIBLE);
        title.setText(text);
        if (titleFace != null)
            title.setTypeface(titleFace);
        return title;
    }

    /**
     * Shows the drawable named by "image", tinted with tintColor unless "keepIconColor" is set.
     */
    public void setImage() {
        if (imageView == null)
            return;
        int id = TappedApp.getDrawableId(dictionary.getString("image"));
        if (id == 0) {
            imageView.setVisibility(displaysImage ? View.VISIBLE : View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(id);
        if (dictionary.getBoolean("keepIconColor"))
            imageView.clearColorFilter();
        else
            imageView.setColorFilter(tintColor);
    }

    /** Brings the tile up to date when its screen shows again. */
    public void resume() {
        update(null);
    }

    /** Stops the broadcasts registered for this tile. */
    public void unregister() {
        TappedApp.localBroadcastManager.unregisterReceiver(receiver);
    }

    /** Redraws the tile for a broadcast, or for a null intent when nothing in particular changed. */
    public void update(Intent intent) {
        setTitle();
        setImage();
    }
}
