/*
 * Inflates the spinner layout and shows message in its text line; message has to be set before the
 * view is created, since it is read only here.
 */
package app.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welriria.POWDERHORN.R;

/**
 * The busy indicator TappedApp.showSpinner shows over the screen, with its message under it.
 */
public class SpinnerFragment extends Fragment {
    public String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragview_spinner, container, false);
        TextView text = view.findViewById(R.id.spinnerText);
        text.setText(message);
        // Null and empty both give GONE, so no blank line takes up space.
        text.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
