/*
 * Shows a single-choice list in a dialog and reports the chosen row back to the parent fragment
 * manager. newInstance serialises the choice dictionary into the arguments, onCreate restores it,
 * and onCreateView binds it to ChoiceAdapter and records the current selection from its "state"
 * number. The dictionary holds a "values" object whose keys are row indexes written as text, plus
 * a "state" holding the chosen index. Tapping a row's checkbox writes the new state, saves it
 * under defaultKey when one is given, posts a result under "ChoiceListController" if the choice
 * changed, and closes the dialog.
 */
package app.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welriria.POWDERHORN.R;

import app.codec.DataNumber;
import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;
import app.util.FontHelper;

/**
 handles dialog display to edit settings
 */
public class ChoiceDialog extends DialogFragment {

    public BaseActivity host;
    public int selectedIndex;
    public JsonObject dictionary;
    /**
     * Result bundle sent to the parent fragment manager; it is separate from the fragment's own
     * arguments.
     */
    public final Bundle args = new Bundle();

    public static ChoiceDialog newInstance(JsonObject dictionary, String pageTitle) {
        ChoiceDialog frag = new ChoiceDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        byte[] data = ConfigLoader.serialize(dictionary);
        args.putByteArray("dictionary", data);
        // Without an explicit title, the dictionary's name is used.
        if (pageTitle==null) pageTitle = dictionary.getString("name");
        args.putString("pageTitle", pageTitle);

        return frag;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        this.host = (BaseActivity) getActivity();
        // The dictionary is rebuilt from bytes, so edits made here reach storage only through the
        // AppPrefs calls in the click handler.
        this.dictionary = (JsonObject) ConfigLoader.deserialize(getArguments().getByteArray("dictionary"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.dialog_listview, container, false);

        ListView listView = thisView.findViewById(R.id.listView);
        listView.setAdapter(new ChoiceAdapter(this.dictionary));

        // Captured once when the view is created, so a click can still tell whether the choice
        // changed after state has been overwritten.
        this.selectedIndex = (int) ((DataNumber) this.dictionary.map.get("state")).value;

        String pageTitle = getArguments().getString("pageTitle");
        getDialog().setTitle(pageTitle);

        FontHelper.styleWindow(0,getDialog().getWindow());
        return thisView;
    }

    public class ChoiceAdapter extends BaseAdapter {

        public final LayoutInflater inflater;
        public final JsonObject dictionary;

        public ChoiceAdapter(JsonObject dictionary) {
            super();
            this.dictionary = dictionary;
            this.inflater = LayoutInflater.from(ChoiceDialog.this.host);
        }

        @Override
        public int getCount() {
            JsonObject values = (JsonObject) this.dictionary.map.get("values");
            // One row per entry in values.
            return values.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public class ChoiceRowHolder {
            public TextView label;
            public CheckBox checkBox;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Labels are looked up by the position written as text, so position 2 reads values
            // "2".
            String key = Integer.toString(position);
            ChoiceAdapter.ChoiceRowHolder cell;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.listrow_rundetailcheck, parent, false);

                cell = new ChoiceAdapter.ChoiceRowHolder();
                cell.label = convertView.findViewById(R.id.row1Text);
                cell.checkBox = convertView.findViewById(R.id.checkBox);

                cell.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the row this view shows now, which changes when the view is reused
                        int position = (Integer) v.getTag();
                        // The state is written even when it did not change. The adapter's
                        // dictionary is the same object as the dialog's, so both see the new
                        // value.
                        dictionary.put("state", new DataNumber(position));
                        if (position != ChoiceDialog.this.selectedIndex) {
                            String defaultsKey = ChoiceAdapter.this.dictionary.getString("defaultKey");
                            ChoiceDialog.this.args.putInt("index", position);
                            ChoiceDialog.this.args.putString("defaultKey", defaultsKey);
                            if (defaultsKey!=null) {
                                // With saveAsDictionary set, the whole dictionary, including the
                                // new state, is saved; otherwise only the index is stored as an
                                // int.
                                if (ChoiceAdapter.this.dictionary.getBoolean("saveAsDictionary")) {
                                    AppPrefs.savePlist(defaultsKey, ChoiceAdapter.this.dictionary);
                                } else {
                                    AppPrefs.putInt(defaultsKey, position);
                                }
                            }
                            // Only a changed choice notifies the parent; choosing the current row
                            // just closes the dialog.
                            ChoiceDialog.this.getParentFragmentManager().setFragmentResult("ChoiceListController", ChoiceDialog.this.args);
                        }
                        ChoiceDialog.this.dismiss();
                    }
                });
                convertView.setTag(cell);
            }else{
                cell = (ChoiceAdapter.ChoiceRowHolder)convertView.getTag();
            }

            JsonObject values = (JsonObject) this.dictionary.map.get("values");
            cell.label.setText(values.getString(key));
            // The check mark follows the stored state, so after a rebind only the selected row is
            // checked.
            cell.checkBox.setChecked(this.dictionary.getInt("state") == position);
            // The tag is refreshed on every bind, because the click listener reads the position
            // from it.
            cell.checkBox.setTag(position);

            return convertView;
        }
    }
}
