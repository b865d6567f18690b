package app.leaderboard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.JsonArray;
import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.ConfigLoader;
import app.util.DataUtil;
import app.util.FontHelper;

import java.util.Date;
import java.util.Objects;

/**
 * Full-screen pager of onboarding pages loaded from a named page set. A set without a "key" is a
 * tour, filtered for this build, whose next button ends it. A set with a "key" is a prompt with a
 * cancel button and its own button titles, and finishing it triggers a request in onDismiss.
 */
public class OnboardingDialog extends DialogFragment {

    public static final int DEFAULT_PAGE = 0;

    public Button nextButton;
    public Button cancelButton;
    public PagesAdapter adapter;
    public LinearLayout indicatorLayout;
    public String pageKey;
    public Date pagesDate;
    public BaseActivity host;
    public JsonObject pageSet;
    public JsonArray pages;
    public boolean finished;


    /**
     * Removes the pages that this build of the app doesn't support.
     */
    public static JsonArray filterPages(JsonObject pageSource) {
        // Mutates the array held by pageSource, so the source object also loses the removed pages.
        JsonArray pages = (JsonArray) pageSource.map.get("pages");
        // Walks backwards so removing index i never shifts an entry that is still to be visited.
        for (int i = pages.size(); --i >= 0;) {
            String key = ((JsonObject) pages.get(i)).getString("key");
            if ("ob_leaderboard".equals(key)) {
                if (!TappedApp.hasExtraFeature)
                    pages.list.remove(i);
            }
            else if ("ob_tracking".equals(key)) {
                if (!TappedApp.arSupported)
                    pages.list.remove(i);
            }
            else if ("ob_watch".equals(key)) {
                // Watch pages are removed unconditionally.
                pages.list.remove(i);
            }
        }
        return pages;
    }

    public static OnboardingDialog newInstance(String name) {
        OnboardingDialog f = new OnboardingDialog();

        Bundle args = new Bundle();
        args.putBoolean("rotatable", false);
        args.putString("pageSet", name);
        f.setArguments(args);

        return f;
    }

    /**
     * If any onboarding pages exist, then create a single OnboardingDialog to display all of them
     * @return Null if no onboarding pages are found
     */
    public static OnboardingDialog create(boolean update) {
        String onboardingJsonFile;
        if (update)
            onboardingJsonFile = TappedApp.userSession.isSummer ? "Updating_summer" : "Updating";
        else
            onboardingJsonFile = TappedApp.userSession.isSummer ? "Onboarding_summer" : "Onboarding";

        OnboardingDialog dialog = null;
        // The set is loaded and filtered here only to decide whether any page is left. onCreate
        // loads it again by name.
        JsonObject defaultPages = (JsonObject) ConfigLoader.loadPlist(null, onboardingJsonFile);
        // With every page filtered out no dialog is built and the caller gets null.
        if (filterPages(defaultPages).size() > 0) {
            dialog = newInstance(onboardingJsonFile);

            // Only these four resort ids get the shifted date. Every other id uses pagesDate as
            // stored.
            switch(TappedApp.resortId) {
                case 5:
                case 7:
                case 13:
                case 19:
                    // These resorts use a date one day later than the pagesDate
                    Date date = defaultPages.getDate("pagesDate");
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being added
                    // to the long time.
                    dialog.pagesDate = new Date(date.getTime() + 24 * 60 * 60 * 1000);  // Add 24 hours to the pagesDate
                    break;
                default:
                    dialog.pagesDate = defaultPages.getDate("pagesDate");
                    break;
            }
        }

        return dialog;
    }

    /**
     * Updates which indicator is colored based on which page is on.
     * @param position Index of the current page
     */
    public final void updateIndicators(int position) {
        // n counts indicator dots, not pages. onCreateView adds dots only for more than one page.
        int n = indicatorLayout.getChildCount();
        for (int i = 0; i < n; ++i) {
            ImageView v = (ImageView)indicatorLayout.getChildAt(i);
            v.setImageDrawable(host.getDrawable(i == position ? R.drawable.indicator_active : R.drawable.indicator_inactive));
        }

        // If the user gets to the last page, change the "Skip Tour" button to say "End Tour" (or "Done" for a single page).
        // If the user swipes back to a previous slide, make the button say "Skip Tour" again
        if (pageKey == null) {
            int count = pages.size();
            nextButton.setText(position == (count - 1) ? (count > 1 ? "End Tour" : "Done") : "Skip Tour");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        // Set here because the dialog's window is available once the activity exists.
        window.getAttributes().windowAnimations = R.style.UpDownAnimation;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        host = (BaseActivity)getActivity();

        // Reloaded from the arguments by name so a recreated fragment rebuilds the same pages.
        pageSet = (JsonObject) ConfigLoader.loadPlist(null, getArguments().getString("pageSet"));

        pageKey = pageSet.getString("key");
        // Keyed sets are shown as stored, without build filtering.
        if (pageKey == null)
            pages = filterPages(pageSet);
        else
            pages = (JsonArray) pageSet.map.get("pages");

        // Reporting a menu lets onCreateOptionsMenu clear the host's items while the dialog is up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Objects.requireNonNull(host);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragview_onboarding, container, false);

        ((ImageView)view.findViewById(R.id.image)).setImageDrawable(host.getDrawable(TappedApp.userSession.isSummer ? R.drawable.background_onboarding_s : R.drawable.background_onboarding));

        // We use a ViewPager2 to display the content in a swipable/animated way. This display doesn't know anything about the
        // OOB content, so a PagesAdapter is used to adapt the content for the ViewPager2.
        adapter = new PagesAdapter(pages);
        ViewPager2 pager = view.findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {  // Hook up to the pager for when the page changes.
            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
            }
        });

        nextButton = view.findViewById(R.id.onbordingbtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks completion so onDismiss can tell the next button apart from cancel or any
                // other dismissal.
                finished = true;
                dismiss();
            }
        });

        // cancelButton stays null for tours.
        if (pageKey != null) {
            // A keyed page set gets a cancel button and takes its button titles from the page set.
            cancelButton = view.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(pageSet.getString("cancelTitle"));
            nextButton.setText(pageSet.getString("doneTitle"));
        }

        // Make dots now so they are ready when the pager returns its initial page
        indicatorLayout = view.findViewById(R.id.indicator);


        // A single page gets no dots.
        int n = adapter.getItemCount();
        if (n > 1) {  // only create dots if there is more than one page
            ImageView[] indicatorView = new ImageView[n];

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(8, 0, 8, 0);

            for (int i = 0; i < n; ++i) {
                indicatorView[i] = new ImageView(host);
                indicatorView[i].setImageDrawable(host.getDrawable(R.drawable.indicator_inactive));
                indicatorView[i].setLayoutParams(layoutParams);
                indicatorLayout.addView(indicatorView[i]);
            }
        }

        // Also sets the initial button label before the pager reports its first page.
        updateIndicators(DEFAULT_PAGE);  // Start with the first page marked

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        // If they finished the onboarding process and the slide had a request attached, then make the request
        if (finished) {
            // Requests run only for keyed sets that were finished with the next button.
            if (pageKey != null) {
                if (pageKey.equals("allowNotificationsRepeat")) {
                    Intent intent = new Intent();
                    // Android O (API 26) and later have a per-app notification settings screen.
                    // Older versions fall back to the app details screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, host.getPackageName());
                    }
                    else {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", host.getPackageName(), null));
                    }

                    startActivity(intent);
                }
                else if (pageKey.equals("seekAlwaysAfterDenied") || pageKey.equals("seekAlways"))
                    host.requestOrOpenSettings(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }

        // Called last so the request is made before the dismissal completes.
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Stretches the dialog to fill the screen. This is done here because the window layout can
        // be changed once the dialog is started.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FontHelper.styleWindow(0, window);
    }

    /**
     * Adapter used by the ViewPager to manage which views are created for each page.
     */
    public class PagesAdapter extends RecyclerView.Adapter {
        public JsonArray pages;

        public class PageViewHolder extends RecyclerView.ViewHolder {
            public TextView headline, body;
            public ImageView image;

            public PageViewHolder(View view) {
                super(view);
                headline = view.findViewById(R.id.headline);
                // Keyed sets center the headline. Tours keep the layout's gravity.
                if (pageKey != null)
                    headline.setGravity(Gravity.CENTER);
                body = view.findViewById(R.id.body);
                image = view.findViewById(R.id.image);
            }
        }

        /**
         * We need to tell the adapter how many pages exist.
         */
        @Override
        public int getItemCount() {
            return pages.size();
        }

        /**
         * Used to pass the content of the OOB pages into components in that page's view.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PageViewHolder pvh = (PageViewHolder)holder;
            JsonObject page = (JsonObject) pages.list.get(position);

            pvh.headline.setText(page.getString("headline"));
            pvh.body.setText(page.getString("body"));
            // The image name from the page is resolved to a drawable resource id.
            pvh.image.setImageResource(TappedApp.getDrawableId(page.getString("image")));
        }
        /**
         * This is the "view holder" that wraps the OOB content in a view.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragview_onboarding_item, parent, false);
            return new PageViewHolder(view);
        }

        /**
         * Constructor for the PagesAdapter class
         * @param pages Reference to the pages passed to the ViewPager2 adapter
         */
        public PagesAdapter(JsonArray pages) {
            // Holds the same array as the dialog, so changes to it show up in getItemCount.
            this.pages = pages;
        }
    }
}
