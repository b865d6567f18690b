package app.main.cells;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.dialog.BaseActivity;

/**
 * A section header on the home screen: the header's "title" across the full width, in the
 * header colours and font the Home configuration sets.
 */
public class HeaderCell extends TextView {
    public static android.graphics.Typeface headerFace;
    public static int headerFooterTintColor = 0xffffffff;
    public static int headerFooterColor = 0x00000000;

    public HeaderCell(BaseActivity activity, JsonObject headerInfo) {
        super(activity);
        setText(headerInfo.getString("title"));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        int pad = (int) (8 * TappedApp.density);
        setPadding(pad, pad, pad, pad);
        setTextColor(headerFooterTintColor);
        setBackgroundColor(headerFooterColor);
        if (headerFace != null)
            setTypeface(headerFace);
        setTag(headerInfo);
    }
}
