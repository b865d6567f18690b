/*
 * Builds the home screen from a JsonObject config: setViews loads "Home" or "Home_summer" and
 * drops a leading BannerCell outside the notice season. It then copies colors and fonts into
 * static BaseCell and HeaderCell fields and creates each cell by reflection into a HomeView. Cell
 * taps go through launchFragment, which opens a controller fragment, runs an action or shows a web
 * page. A notice button shows an image or title from NoticeManager and opens a web popup. A local
 * broadcast receiver, registered in onCreateView and unregistered in onDestroyView, rebuilds the
 * cells or refreshes the notice button.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;
import com.welriria.core.HomeView;

import app.main.cells.HeaderCell;
import app.ui.BaseCell;
import com.welriria.cells.SpacerCell;
import app.codec.DataString;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.sync.ConfigLoader;
import app.sync.ContentManager;
import app.sync.NoticeManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

public class HomeViewController extends Fragment
{
    public static final String LOG_TAG = "IconView";

	// Home
	public static final String kHomeBackground = "backgroundColor";
	public static final String kHomeSections = "sections";
	public static final String kHomeItemSeparation = "itemSeparation";
	public static final String kHomeTileColor = "tileColor";
	public static final String kHomeValueColor = "valueColor";
	public static final String kHomeHeaderFooterTintColor = "headerFooterTintColor";
	public static final String kHomeHeaderFooterColor = "headerFooterColor";
	public static final String kHomeSectionHeader = "header";
	public static final String kHomeCells = "cells";
	public static final String kHomeTintColor = "tintColor";
	public static final String kHomeCellHeight = "cellHeight";
	public static final String kHomeCellMaxHeight = "maxHeight";
	public static final String kHomeCellRelHeight = "relHeight";
    public static final String kHomeFontTitle = "titleFont";
    public static final String kHomeFontHeader = "headerFont";
    public static final String kHomeFontStandard = "standardFont";
    public static final String kHomeInsets = "insets";

    public BaseActivity hostActivity;
	/**
	 * Keeps every cell created by setViews so onResume can resume them and onDestroyView or a
	 * rebuild can unregister them before they are dropped.
	 */
	public ArrayList<BaseCell> cells = new ArrayList<>(30);
	private View mainView;
	private View pButton;
	private Button pButtonButton;
	private ImageView pButtonImage;
	private TextView pButtonTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The host must be a BaseActivity; any other activity fails this cast.
        hostActivity = (BaseActivity) getActivity();
    }

    @Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragview_home, container, false);
		setViews(mainView);

		pButton = mainView.findViewById(R.id.noticeButton);
		pButtonTitle = mainView.findViewById(R.id.noticeTitle);
		pButtonImage = mainView.findViewById(R.id.noticeImage);
		pButtonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				final NoticeManager nm = NoticeManager.getInstance();
				if (nm.hasNotice())
				{
					try {
						FragmentManager fm = TappedApp.currentActivity.getSupportFragmentManager();
						String notice = nm.notice.getString("url");
						// Looking up the tag first keeps repeated taps from stacking a second
						// notice popup while one is already shown.
						Fragment nc = fm.findFragmentByTag("noticePopup");
						if (nc == null) {
							WebViewController popup = WebViewController.newInstance(notice, nm.notice.getString("title"));
							TappedApp.currentActivity.addFragment(popup, "noticePopup");
						}
					} catch (Exception e) {
						// A notice missing its url or title, or any failure adding the fragment,
						// is printed and the tap does nothing.
						e.printStackTrace();
					}
				}
			}
		});

		IntentFilter ix = new IntentFilter(".tileMessageUpdated");
		ix.addAction(".popupMessageUpdated");
		// Registered on each view creation, so the unregister in onDestroyView must stay paired
		// with it or the receiver would be registered twice.
		TappedApp.localBroadcastManager.registerReceiver(receiver, ix);

		return mainView;
	}

	@Override
	public void onDestroyView()
	{
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
		for (BaseCell cell : cells)
			cell.unregister();
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The offline message only appears when no other fragment is visible or pending over the
		// home screen.
		Fragment top = hostActivity.visibleFragment != null ? hostActivity.visibleFragment : hostActivity.pendingFragment;
		if ((top == null) && !TappedApp.isNetworkConnected()) {
			ConfigLoader.showMessage("Unable to Refresh Data");
		}
		for (BaseCell cell : cells)
			cell.resume();

		// The notice may have changed while paused, so the button is re-synced on every resume.
		updatePopupNotice();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		TappedApp.logAnalyticsEvents("Home Screen", null, null);
	}

	/**
	 * The info argument is not used; the fragment gets an empty argument bundle.
	 */
	public static HomeViewController newInstance(JsonObject info) {
		Bundle args = new Bundle();

		HomeViewController homeView = new HomeViewController();
		homeView.setArguments(args);
		return homeView;
	}

	public void setViews(View view) {
        String mapFileName = "Home";
        boolean summer = TappedApp.userSession.isSummer;
        if (summer)
			mapFileName += "_summer";
        JsonObject home = (JsonObject) ConfigLoader.loadPlist(null, mapFileName);

        // Make sure we're in season!
		final NoticeManager nm = NoticeManager.getInstance();
		// Stays false when there is no season entry or either date fails to parse, so the banner
		// is removed in those cases too.
		boolean inseason = false;
		if (nm.season != null )
		{
			try
			{
				Date now = new Date();
				// Both bounds are strict: an instant exactly equal to the start or end date counts
				// as out of season.
				inseason = now.after(NoticeManager.dateFormat.parse(nm.season.getString("startDate"))) &&
						now.before(NoticeManager.dateFormat.parse(nm.season.getString("endDate")));
			} catch (Exception ignored) {}
		}
		if (!inseason) {
			// Assumes the first section has at least one cell; only a BannerCell in that first
			// slot is removed, and the removal edits the loaded config object.
			final JsonArray myJsonArray = (JsonArray) home.map.get("sections");
			JsonObject fsect = (JsonObject) myJsonArray.objectAt(0);
			JsonArray rows = (JsonArray) fsect.map.get("cells");
			JsonObject row = (JsonObject) rows.objectAt(0);
			String cellType = row.getString("cellType");
			if ("BannerCell".equals(cellType))
				myJsonArray.items.remove(0);
		}

        // Pick the background image resource, preferring the summer one
        int id = summer ? TappedApp.getDrawableId("homebackground_summer") : 0;
        // Without a summer drawable, or outside summer, the plain background is used; if neither
        // exists the image is cleared with 0.
        if (id == 0)
        	id = TappedApp.getDrawableId("homebackground");
        if (id != 0)
            ((ImageView) view.findViewById(R.id.homeBackground)).setImageResource(id);
		else
            ((ImageView) view.findViewById(R.id.homeBackground)).setImageResource(0);

		final HomeView homeView = view.findViewById(R.id.homeView);
		ViewTreeObserver vto = homeView.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				final HomeView home = homeView;
				// Stretch the home view once so it fills its parent
				if (home.heightScale <= 1.0f) {
					// Example: parent 1200 px and home 1000 px gives heightScale 1.2; returning
					// false skips this frame so the relaid view draws instead. Once the scale
					// exceeds 1 the check is skipped and every later frame draws.
					View vg = (View)home.getParent();
					int parentHeight = vg.getHeight();
					int height = home.getHeight();
					if (parentHeight > height) {
						home.heightScale = (float)parentHeight / (float)height;
						home.requestLayout();
						return false;
					}
				}
				return true;
			}
		});
		homeView.setViews(home);

        String colorStr = home.getString(kHomeBackground);
        // Missing color keys fall back to the session default color.
        int c = colorStr != null ? ConfigLoader.parseColor(colorStr) : TappedApp.userSession.defaultColor;
        view.setBackgroundColor(c);

		// These static fields are shared by all cells and are set here before any cell is
		// constructed below.
		BaseCell.hostActivity = hostActivity;
		colorStr = home.getString(kHomeTileColor);
		BaseCell.tileColor = colorStr != null ? ConfigLoader.parseColor(colorStr) : TappedApp.userSession.defaultColor;
		colorStr = home.getString(kHomeValueColor);
		BaseCell.valueColor = colorStr != null ? ConfigLoader.parseColor(colorStr) : TappedApp.appContext.getColor(R.color.homeTextValue);
		BaseCell.setDefaultBackground();

		colorStr = home.getString(kHomeFontTitle);
		BaseCell.titleFace = ConfigLoader.typeface(colorStr);
		colorStr = home.getString(kHomeFontStandard);
		BaseCell.standardFace = ConfigLoader.typeface(colorStr);
        colorStr = home.getString(kHomeFontHeader);
        HeaderCell.headerFace = ConfigLoader.typeface(colorStr);

		// Header colors are only overwritten when the key exists, so a value from an earlier
		// rebuild stays in place otherwise.
		colorStr = home.getString(kHomeHeaderFooterTintColor);
        if (colorStr != null)
        	HeaderCell.headerFooterTintColor = ConfigLoader.parseColor(colorStr);

        colorStr = home.getString(kHomeHeaderFooterColor);
        if (colorStr != null)
        	HeaderCell.headerFooterColor = ConfigLoader.parseColor(colorStr);

		// Remove the old cells
		homeView.removeAllViews();
		// Old cells are unregistered before the list is cleared, since afterwards nothing else
		// holds them.
		for (BaseCell cell : cells)
			cell.unregister();
		cells.clear();

        // Get the sections
        JsonArray sections = (JsonArray) home.map.get(kHomeSections);
        int count = sections.count();
        for (int spos = 0; spos < count; spos++) {
			JsonObject sectionInfo = (JsonObject) sections.objectAt(spos);
			JsonObject headerInfo = (JsonObject) sectionInfo.map.get(kHomeSectionHeader);
			if (headerInfo != null) {
				HeaderCell header = new HeaderCell(hostActivity, headerInfo);
				homeView.addView(header);
			}

			JsonArray cellSet = (JsonArray) sectionInfo.map.get(kHomeCells);
			int maxpos = cellSet.count();
			// A section without a header adds no header cell, but each section must contain a
			// cells array.
			for (int rpos = 0; rpos < maxpos; rpos ++) {
				JsonObject cellInfo = (JsonObject) cellSet.objectAt(rpos);

                String cellType = cellInfo.getString("cellType");
				try {
					// Cells are created by class name from the cell type
					Class browcell = Class.forName("com.welriria.cells." + cellType);
					// A cell class must exist in com.welriria.cells with a (Context, JsonObject)
					// constructor; a missing class or constructor is caught below and that cell is
					// skipped.
					Constructor ctor = browcell.getConstructor(Context.class, JsonObject.class);
					final BaseCell cell = (BaseCell) ctor.newInstance(hostActivity, cellInfo);
					if (!(cell instanceof SpacerCell)) {
						cell.button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Ignore repeated taps within one second
								if (SystemClock.elapsedRealtime() - lastClickTime <= 1000){
									return;
								}
								// lastClickTime is shared by every cell, so a tap at 5000 ms
								// blocks any cell until a tap after 6000 ms.
								lastClickTime = SystemClock.elapsedRealtime();

								launchFragment(cellInfo);
							}
						});
					}
					else
					{
						// Spacer height in pixels is the view's separation times screen density,
						// e.g. 8 × 2.0 = 16 px.
						int size = (int)(homeView.separation * TappedApp.density);
						((SpacerCell)cell).setSpacing(size);
					}
					// The cell's config is kept as its tag.
					cell.setTag(cellInfo);
					homeView.addView(cell);
					this.cells.add(cell);
				} catch (Exception e) {
					Log.e("++++", String.format("Can't load %s cell", cellType));
				}
			}
		}

        homeView.requestLayout();
    }

	/**
	 * Starts at 0, and elapsedRealtime counts from boot, so the first tap is accepted.
	 */
	private long lastClickTime;
    /**
     * Checks baseExplainText first, then action, then url; only the first key present decides what
     * opens.
     */
    private void launchFragment(JsonObject info) {
        Fragment vc = null;
		if (info.getString("baseExplainText") != null) {
			// Find the module with the same explain text
			DataString explainText = (DataString) info.map.get("baseExplainText");
			int index = -1;
			int moduleCount = hostActivity.controllers.count();
			for (int i = 0; i < moduleCount; i++) {
				// The first controller whose baseExplainText equals the cell's is used; with no
				// match nothing opens.
				if (((JsonObject) hostActivity.controllers.objectAt(i)).map.get("baseExplainText").equals(explainText)) {
					index = i;
					break;
				}
			}
			if (index >= 0)
				vc = hostActivity.createControllerFragment((JsonObject) hostActivity.controllers.items.get(index));
		}
		else if (info.getString("action") != null) {
			String action = info.getString("action");
			// "emergency" opens the dialog directly; any other action is handed to ContentManager
			// with its current content.
			if (action.equals("emergency"))
				hostActivity.showEmergencyDialog();
			else
				ContentManager.getInstance().open(action, ContentManager.getInstance().getContent(), hostActivity);
		}
		else {
			String url = info.getString("url");
			if (url != null && url.length() > 0) {
				vc = WebViewController.newInstance(info.getString("url"), info.getString("shortName"));
			}
        }
		if (vc != null) {
			// Camera views start on the page given by the cell's camIndex.
			if (vc instanceof CamViewController)
				((CamViewController)vc).currentPage = info.getInt("camIndex");
			hostActivity.showFragment(vc);
		}
	}

    /**
     * Shows the notice button with the notice image when image data exists, else with its title
     * text, and hides the button when there is no notice.
     */
    private void updatePopupNotice() {
		final NoticeManager nm = NoticeManager.getInstance();
		if (nm.hasNotice()) {
			JsonObject popup = nm.notice;
			pButton.setVisibility(View.VISIBLE);
			GeoValue imagedata = (GeoValue)popup.map.get("imageData");
			if (imagedata != null) {
				byte []data = imagedata.data;
				// decodeByteArray returns null for undecodable bytes, which leaves the image view
				// blank.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				pButtonTitle.setVisibility(View.GONE);
				pButtonImage.setVisibility(View.VISIBLE);
				pButtonImage.setImageBitmap(bmp);
			} else {
				pButtonImage.setVisibility(View.GONE);
				pButtonTitle.setVisibility(View.VISIBLE);
				pButtonTitle.setText(popup.getString("title"));
			}
		} else
			pButton.setVisibility(View.GONE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (".tileMessageUpdated".equals(action)) {
				// A tile update rebuilds every cell from the config, unregistering the old ones
				// first.
				setViews(mainView);
			}
			else if (".popupMessageUpdated".equals(action)) {
				updatePopupNotice();
			}
		}
	};
}
