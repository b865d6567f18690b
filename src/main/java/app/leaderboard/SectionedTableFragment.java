/*
 * Builds a RecyclerView table split into sections: subclasses supply section and row counts, row
 * holders and tap handling, and this class lays out an optional table header plus a header and
 * footer row around each section. RowAdapter flattens the sections into one list of positions.
 * rebuildLayout caches per-section counts, indexPathAt maps a flat position to a section and row,
 * and rowFlatIndex maps back. Negative row values mark header and footer kinds and double as view
 * types. Row holders inflate their layouts through the inflater and list saved in onCreateView,
 * pass taps through a one-second debounce, and find their index path through the adapter. Layout
 * flags must be set before the adapter is built or rebuilt, since rebuildLayout reads them.
 */
package app.leaderboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
import com.welriria.app.TappedApp;

import app.codec.JsonObject;
import app.dialog.BaseActivity;
import app.ui.swipe.SwipeTouchHelper;
import app.sync.ConfigLoader;
import app.util.DataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SectionedTableFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Section and row pair; a negative row is one of the header or footer codes below rather than
	 * a data row.
	 */
	public static class IndexPath implements Serializable
	{
		public int section;
		public int row;

		public IndexPath()
		{
		}
		public IndexPath( int s, int r )
		{
			section = s;
			row = r;
		}
		/**
		 * Copy constructor, needed to keep a path returned by indexPathAt, because that method
		 * reuses one shared instance.
		 */
		public IndexPath( IndexPath path )
		{
			section = path.section;
			row = path.row;
		}
	}

	private static final int SECTIONBASE = -100;
	/**
	 * Row codes for non-data positions, also returned as view types; they are negative so they can
	 * never clash with subclass view types, which start at 0.
	 */
	private static final int TABLEHEADER = -6;
	private static final int EMPTYSECTIONFOOTER = -5;
	private static final int SECTIONFOOTER = -4;
	private static final int EMPTYSECTIONHEADER = -3;
	private static final int SECTIONHEADER = -2;

	/**
	 * Key read by configureFromDictionary for a drawable name used as the table background.
	 */
	public static final String kBackgroundImage = "backgroundImage";
	public static  final String kPlistKey  = "propertyList";

	public RecyclerView recyclerView;
	public RowAdapter rootAdapter;
	public BaseActivity hostActivity;
	public LayoutInflater vInflater;
	public final View.OnClickListener listener = this;
	public Bundle args;
	/**
	 * Layout inflated by onCreateView; set here in onCreate, so a subclass that wants another
	 * layout must change it after super.onCreate and before the view is created.
	 */
	public int resID;
	public SwipeTouchHelper swipeHelper;


	public int defaultTintColor;
	private int backgroundResourceID;
	private String headerText;
	private String headerImage;
	public Bitmap moreImage;

	/**
	 * When set, section headers use the collapsible header holder and the list gets the theme
	 * colour as its background instead of an image.
	 */
	public boolean collapsible;
	/**
	 * Per-section collapsed flags toggled by collapsible headers; resetAdapter reallocates the
	 * array, so every section starts expanded.
	 */
	public boolean []collapsibleSections;
	/**
	 * Chooses the grouped header and footer layouts in onCreateViewHolder.
	 */
	public boolean isGrouped;
	/**
	 * When false, an empty title for section 0 gives the empty header layout instead of a blank
	 * titled header.
	 */
	public boolean showFirstHeader;
	public boolean showSeparator;

	/**
	 * These three flags become row counts only when rebuildLayout runs, so changes need
	 * dataUpdated or resetAdapter to show.
	 */
	private boolean tableHeaderEnabled;
	private boolean headersEnabled;
	private boolean footersEnabled;

	abstract public int numberOfSections();
	abstract public int numberOfRowsInSection( int secIdx );
	abstract public SectionedTableFragment.RowHolder holderForType( int viewType );

	abstract public void tappedAt( IndexPath indexPath );
	public void tappedAccessoryAt( IndexPath indexPath ) {}
	public void tappedButtonAt( IndexPath indexPath, String tag ) {}


	public String titleForHeaderInSection( int sectionIdx )		{ return null; }
	public String titleForFooterInSection( int sectionIdx )		{ return null; }
	/**
	 * Subclasses must return a value of 0 or more here, since onCreateViewHolder treats negative
	 * types as header and footer codes.
	 */
	public int viewTypeAt( IndexPath indexPath )				{ return 0; }
	public boolean canEditItemAt( IndexPath indexPath )			{ return false; }
	public void removeItemAt( IndexPath indexPath )				{}

	public void onClick( View v )
	{
	}

	public SectionedTableFragment()
	{
		isGrouped = false;
		showFirstHeader = false;
		showSeparator = true;

		tableHeaderEnabled = false;
		headersEnabled = true;
		footersEnabled = false;

		defaultTintColor = TappedApp.appContext.getColor( R.color.themeColor );
		
		// Gives every instance a non-null arguments bundle, so args can be filled before the
		// fragment is attached.
		setArguments( new Bundle() );
		args = getArguments();
	}

	/**
	 * Must run before onCreateView, which reads backgroundResourceID, and before the adapter is
	 * built, which reads tableHeaderEnabled. A null list changes nothing.
	 */
	public void configureFromDictionary( JsonObject propertyList )
	{
		String backgroundImage;

		if ( propertyList != null )
		{
			backgroundImage = propertyList.getString( kBackgroundImage );
			if ( backgroundImage != null )
			{
				backgroundResourceID = TappedApp.getDrawableId( backgroundImage );
			}

			// The presence of a headerView string is enough to turn on the table header row; its
			// value is not used.
			if ( propertyList.getString( "headerView" ) != null )
			{
				tableHeaderEnabled = true;

				headerText = propertyList.getString( "headerText" );
				headerImage = propertyList.getString( "headerImage" );
			}
		}
	}

	public void headersEnabled( boolean enabled )
	{
		headersEnabled = enabled;
	}

	public void footersEnabled( boolean enabled )
	{
		footersEnabled = enabled;
	}

	public void tableHeaderEnabled( boolean enabled )
	{
		tableHeaderEnabled = enabled;
	}

	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The host must be a BaseActivity, or this cast throws.
		hostActivity = (BaseActivity)getActivity();
		args = getArguments();

		moreImage = BitmapFactory.decodeResource( getResources(), R.drawable.more );
		resID = R.layout.fragview_recycle;
		// Together with onCreateOptionsMenu, which empties the menu, this leaves the fragment with
		// no inherited menu items.
		setHasOptionsMenu( true );
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		menu.clear();
	}

	/**
	 * Counts are recomputed before the change notice, because getItemCount returns the cached
	 * totalItemCount.
	 */
	public void dataUpdated()
	{
		rootAdapter.rebuildLayout();
		rootAdapter.notifyDataSetChanged();
		TappedApp.showSpinner( null );
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate( resID, container, false );

		recyclerView = rootView.findViewById( R.id.recycle );
		recyclerView.setLayoutManager( new LinearLayoutManager( hostActivity ) );

		ImageView backgroundView = null;
		Bitmap backgroundImage = null;

		// A collapsible table always uses the theme colour, even when a background image is
		// configured.
		if ( collapsible )
		{
			recyclerView.setBackgroundColor( hostActivity.getColor( R.color.themeColor ) );
		}
		else if ( backgroundResourceID != 0 )
		{
			backgroundView = rootView.findViewById( R.id.tableBackground );

			backgroundImage = TappedApp.loadBitmap(backgroundResourceID);

			if ( backgroundImage != null )
			{
				// Colour 0 is fully transparent, letting the image view behind the list show
				// through.
				recyclerView.setBackgroundColor( 0 );
				backgroundView.setImageBitmap(backgroundImage);
			}
		}

		vInflater = inflater;

		if ( showSeparator )
		{
			recyclerView.addItemDecoration( new DividerDecoration( hostActivity ) );
		}

		swipeHelper = new RowSwipeCallback( this, hostActivity );
		// The helper calls back into this fragment, for example canEditItem and removeItemAt, and
		// needs the list it is attached to.
		swipeHelper.adapterListener = this;
		swipeHelper.recyclerView = recyclerView;
		recyclerView.setOnTouchListener( swipeHelper.touchListener );

		// Attach an item touch helper driven by the swipe callback, detaching it from any previous list first
		ItemTouchHelper touchHelper = new ItemTouchHelper( swipeHelper );
		touchHelper.attachToRecyclerView( swipeHelper.recyclerView );

		// Runs last, because resetAdapter calls setAdapter on the recyclerView found above.
		resetAdapter();
		return rootView;
	}

	public void scrollToSectionRow( IndexPath path )
	{
		// rowFlatIndex throws for an empty section or a row past the section's cached count, so
		// this does too.
		recyclerView.scrollToPosition( rootAdapter.rowFlatIndex( path ) );
	}

	public void reloadRow( IndexPath path )
	{
		reloadRowAtPosition( rootAdapter.rowFlatIndex( path ) );
	}

	public void reloadRowAtPosition( int rowPosition )
	{
		// A null payload makes the adapter fully rebind that one position.
		rootAdapter.notifyItemRangeChanged(rowPosition, 1, null);
	}

	/**
	 * Walks the flat layout the same way rowFlatIndex does. The range size comes from the current
	 * numberOfRowsInSection, while the start position uses the counts cached by the last
	 * rebuildLayout. An empty or unknown section throws.
	 */
	public void reloadSection( int sectionIdx )
	{
		int count = numberOfRowsInSection( sectionIdx );
		int position;

		position = rootAdapter.tableHeaderRows + rootAdapter.sectionHeaderRows;
		for( int section = 0; section < rootAdapter.sectionRowCounts.length; section++ )
		{
			int sectionRowCount = rootAdapter.sectionRowCounts[ section ];

			if ( section != sectionIdx )
			{
				// Skips this section's rows and footer, then the next section's header, landing on
				// the next section's first data row.
				position += sectionRowCount + rootAdapter.sectionFooterRows;
				position += rootAdapter.sectionHeaderRows;
			}
			else if ( sectionRowCount > 0 )
			{
				rootAdapter.notifyItemRangeChanged(position, count, null);
				return;
			}
			else
			{
				break;
			}
		}

		throw new ArrayIndexOutOfBoundsException(position);
	}

	public void cancelDelete( IndexPath path )
	{
		// Rebinding the row's position makes the list redraw it from current data.
		int position;

		position = rootAdapter.rowFlatIndex( path );
		rootAdapter.notifyItemChanged( position );
	}

	public void resetAdapter()
	{
		// A new adapter recomputes all counts in its constructor, so flag or section changes made
		// before this call take effect.
		collapsibleSections = new boolean[ numberOfSections() ];
		rootAdapter = new RowAdapter();
		recyclerView.setAdapter( rootAdapter );
	}

	abstract public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public abstract void bind( IndexPath indexPath );

		public RowHolder( @NonNull View itemView )
		{
			super( itemView );
			itemView.setOnClickListener( this );
			// Every row, headers included, is registered for the host's context menu.
			registerForContextMenu( itemView );
		}

		@Override
		public void onClick( View v )
		{
			// lastClickTime is a single fragment field, so a tap on any row blocks taps on every
			// row for one second. It starts at 0, so the first tap passes once elapsedRealtime
			// exceeds 1000 ms.
			long elapsed = SystemClock.elapsedRealtime() - lastClickTime;

			if ( elapsed > 1_000 )
			{
				lastClickTime = SystemClock.elapsedRealtime();

				// The accessory image goes to tappedAccessoryAt, untagged views to the row tap,
				// and tagged views to tappedButtonAt with the tag text. Holders that only listen
				// on itemView never reach the tag branch unless itemView carries a tag.
				if ( v.getId() ==  R.id.cellImageAccessory )
				{
					tappedAccessoryAt( indexPath() );
				}
				else  if ( v.getTag() == null )
				{
					tappedAt( indexPath() );
				}
				else
				{
					tappedButtonAt( indexPath(), v.getTag().toString() );
				}
			}
		}

		/**
		 * Returns null while the holder has no adapter position, for example during removal.
		 * Otherwise it returns the adapter's shared scratch path, which the next lookup
		 * overwrites.
		 */
		public IndexPath indexPath()
		{
			int position = getAdapterPosition();

			if ( position == RecyclerView.NO_POSITION )
			{
				return null;
			}
			else
			{
				return rootAdapter.indexPathAt( position );
			}
		}
	}

	abstract public class DetailRow extends RowHolder
	{
		public TextView label;
		public TextView detail;
		public ImageView image;
		public ImageView accessoryImage;

		public DetailRow( )
		{
			// Row holders inflate through vInflater into recyclerView, so they can only be built
			// after onCreateView has set both.
			super( vInflater.inflate( R.layout.listrow_default_detail, recyclerView, false ) );

			label = itemView.findViewById( R.id.textLabel );
			detail = itemView.findViewById( R.id.textDetail );
			image = itemView.findViewById( R.id.cellImage );
			accessoryImage = itemView.findViewById( R.id.cellImageAccessory );
			accessoryImage.setOnClickListener( this );

		}

	}

	abstract public class SimpleRow extends RowHolder
	{
		public TextView label;
		public ImageView image;
		public ImageView accessoryImage;

		public SimpleRow( )
		{
			super( vInflater.inflate( R.layout.listrow_default_simple, recyclerView, false ) );

			label = itemView.findViewById( R.id.textLabel );
			image = itemView.findViewById( R.id.cellImage );
			accessoryImage = itemView.findViewById( R.id.cellImageAccessory );
			accessoryImage.setOnClickListener( this );

		}

	}

	abstract public class SubtitleRow extends RowHolder
	{
		public TextView label;
		public TextView detail;
		public ImageView cellImage;
		public ImageView accessoryImage;

		public TextWatcher detailWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged( CharSequence charSequence, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence charSequence, int start, int before, int count )
			{
			}

			@Override
			public void afterTextChanged( Editable editable )
			{
				// Hides the detail line whenever its text is set to empty and shows it again when
				// text returns. This only reacts to changes, so text that is empty from the start
				// stays visible.
				detail.setVisibility( ( editable.length() > 0 )?View.VISIBLE:View.GONE );
			}
		};

		public SubtitleRow( )
		{
			super( vInflater.inflate( R.layout.listrow_default_subtitle, recyclerView, false ) );

			label = itemView.findViewById(R.id.textLabel );
			detail = itemView.findViewById(R.id.textDetail );
			detail.addTextChangedListener( detailWatcher );
			cellImage = itemView.findViewById(R.id.cellImage );
			accessoryImage = itemView.findViewById(R.id.cellImageAccessory );
			accessoryImage.setOnClickListener( this );
		}
	}

	abstract public class ImageRow extends RowHolder
	{
		public ImageView image;
		public TextView label;

		public ImageRow( )
		{
			super( vInflater.inflate( R.layout.listrow_default_image, recyclerView, false ) );

			image = itemView.findViewById(R.id.cellImage );
			label = itemView.findViewById(R.id.textLabel );

			// Only the image reacts to taps; the row body is made unclickable.
			itemView.setOnClickListener( null );
			image.setOnClickListener( this );
		}
	}

	abstract public class CheckboxRow extends RowHolder implements CompoundButton.OnCheckedChangeListener
	{
		public CheckBox checkBox;
		public TextView label;
		public TextView detail;

		public CheckboxRow( )
		{
			super( vInflater.inflate( R.layout.listrow_checkbox_detail, recyclerView, false ) );

			label = itemView.findViewById(R.id.textLabel );
			detail = itemView.findViewById(R.id.textDetail );
			checkBox = itemView.findViewById(R.id.checkButton );
			checkBox.setOnCheckedChangeListener( this );

			// The row body is disabled, so the subclass handles changes through onCheckedChanged
			// from the checkbox itself.
			itemView.setEnabled( false );
		}
	}

	abstract public class SwitchRow extends RowHolder implements CompoundButton.OnCheckedChangeListener
	{
		public SwitchCompat switchControl;
		public TextView label;

		public SwitchRow( )
		{
			super( vInflater.inflate( R.layout.listrow_switch, recyclerView, false ) );

			label = itemView.findViewById(R.id.switchText );
			switchControl = itemView.findViewById(R.id.switchButton );
			switchControl.setOnCheckedChangeListener( this );

			itemView.setEnabled( false );
		}
	}
	abstract public class WebTextRow extends RowHolder
	{
		public WebView webView;

		public WebTextRow( )
		{
			super( vInflater.inflate( R.layout.listrow_default_webtext, recyclerView, false ) );

			webView = itemView.findViewById( R.id.webText );
			webView.setWebViewClient( new WebLinkClient() );
			webView.setBackgroundColor( TappedApp.appContext.getColor( R.color.listItemNormal ) );
			itemView.setEnabled( false );
		}

		public void loadHtml( String html )
		{
			// A null body is loaded as empty HTML, so the prefix from ConfigLoader is still
			// applied.
			if ( html == null )
			{
				html="";
			}
			// The base URL comes from the session config's urlBase entry, so relative links and
			// resources in the HTML resolve against it.
			webView.loadDataWithBaseURL( TappedApp.userSession.config.getString("urlBase" ), DataUtil.concat( new StringBuilder(),ConfigLoader.htmlPrefix, html ), "text/html", "utf-8", null );
		}

		// Opens http links in an in-app web view controller; other links are left to the WebView
		public class WebLinkClient extends WebViewClient
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				String url = request.getUrl().toString();

				// The prefix test matches both http and https. Returning true stops the WebView
				// from loading the page itself, because a controller fragment is shown instead.
				if ( url.startsWith("http") )
				{
					WebViewController controller = WebViewController.newInstance( url, "" );
					hostActivity.showFragment( controller );
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}

	public class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		/**
		 * Sum of the table header row plus, for each section, its rows, header row and footer row,
		 * as computed by rebuildLayout.
		 */
		public int totalItemCount;
		public Integer [] sectionRowCounts;

		public int tableHeaderRows;
		public int sectionHeaderRows;
		public int sectionFooterRows;

		/**
		 * Reused by every indexPathAt call to avoid allocation; callers must copy it to keep a
		 * result across calls.
		 */
		public final IndexPath scratchPath = new IndexPath( );

		public	RowAdapter( )
		{
			rebuildLayout();
			notifyDataSetChanged();
		}

		/**
		 * Example: table header on, headers on, footers off, and counts 2 and 3 give 1 + (2 + 1) +
		 * (3 + 1) = 8 items. Position 0 is the table header, 1 the section 0 header, 2 to 3 its
		 * rows, 4 the section 1 header, and 5 to 7 its rows.
		 */
		public void rebuildLayout()
		{
			tableHeaderRows = tableHeaderEnabled?1:0;
			sectionHeaderRows = headersEnabled?1:0;
			sectionFooterRows = footersEnabled?1:0;
			totalItemCount = tableHeaderRows;

			sectionRowCounts = new Integer[ numberOfSections() ];

			for ( int section=0; section < sectionRowCounts.length; section++ )
			{
				sectionRowCounts[ section ] = numberOfRowsInSection( section );
				totalItemCount += sectionRowCounts[ section ];
				totalItemCount += sectionHeaderRows;
				totalItemCount += sectionFooterRows;
			}
		}

		@Override
		public int getItemCount()
		{
			return totalItemCount;
		}

		@Override
		public int getItemViewType( int position )
		{
			IndexPath indexPath = indexPathAt( position );

			// Header and footer rows return their negative code, so the row code is the view type.
			if ( indexPath.row < 0 )
			{
				return indexPath.row;
			}
			else
			{
				return viewTypeAt(indexPath);
			}
		}

		@Override
		public long getItemId( int position )
		{
		 	return position;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			RecyclerView.ViewHolder holder = null;

			// A type not matched below leaves the holder null.
			if ( viewType >= 0 )
			{
				holder = holderForType( viewType );
			}
			else if ( viewType == SECTIONHEADER )
			{
				if ( collapsible )
				{
					holder = new CollapsibleHeaderHolder();
				}
				else
				{
					TextView textView = (TextView) vInflater.inflate(isGrouped ? R.layout.listheader_sectioned_grouped : R.layout.listheader_sectioned, recyclerView, false);
					holder = new SectionHeaderHolder( textView );
				}
			}
			else if ( viewType == EMPTYSECTIONHEADER )
			{
				TextView textView = (TextView) vInflater.inflate(R.layout.listheader_empty, recyclerView, false);
				holder = new SectionHeaderHolder(textView);
			}
			else if ( viewType == SECTIONFOOTER )
			{
				TextView textView = (TextView) vInflater.inflate(isGrouped ? R.layout.listfooter_sectioned_grouped : R.layout.listfooter_sectioned, recyclerView, false);
				holder = new FooterHolder( textView );
			}
			else if ( viewType == EMPTYSECTIONFOOTER )
			{
				TextView textView = (TextView) vInflater.inflate(R.layout.listheader_empty, recyclerView, false);
				holder = new FooterHolder(textView);
			}
			else if ( viewType == TABLEHEADER )
			{
				holder = new TableHeaderHolder();
			}

			return holder;
		}

		@Override
		public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
		{
			((RowHolder)holder).bind( indexPathAt( position ) );
		}

		/**
		 * Walks the sections, stepping over each header, block of rows and footer, until it
		 * reaches rowPosition. With the layout in the rebuildLayout example, position 5 passes
		 * section 0 at position 4, skips the section 1 header to 5, and 5 + 3 > 5 gives section 1,
		 * row 0. A position at or past the end throws.
		 */
		public IndexPath indexPathAt( int rowPosition )
		{
			int offset = 0;
			int position;

			scratchPath.section = 0;

			if (( rowPosition == offset ) && (tableHeaderRows > 0 ))
			{
				scratchPath.row = TABLEHEADER;
				return scratchPath;
			}

			position	= offset + tableHeaderRows;

			for (; scratchPath.section < sectionRowCounts.length; )
			{
				if ( sectionHeaderRows > 0 )
				{
					if ( position == rowPosition )
					{
						String headerText = titleForHeaderInSection( scratchPath.section );

						// The AND binds tighter than the OR. A null title always gives the empty
						// header. An empty title gives it only for section 0 when showFirstHeader
						// is false, so the same empty title in section 1 gets a normal, blank
						// header.
						if ( headerText == null || ( scratchPath.section == 0 ) && !showFirstHeader && headerText.length() == 0 )
						{
							scratchPath.row = EMPTYSECTIONHEADER;
						}
						else
						{
							scratchPath.row = SECTIONHEADER;
						}
						return scratchPath;
					}
					position += sectionHeaderRows;
				}

				if ( position + sectionRowCounts[ scratchPath.section ] > rowPosition )
				{
					scratchPath.row = rowPosition - position;
					return scratchPath;
				}
				position += sectionRowCounts[ scratchPath.section ];

				if ( sectionFooterRows > 0 )
				{
					if ( position == rowPosition )
					{
						String footerText = titleForFooterInSection( scratchPath.section );

						// Footers have no first-section rule: only a null title gives the empty
						// layout, and an empty string still gets a footer row.
						if ( footerText == null )
						{
							scratchPath.row = EMPTYSECTIONFOOTER;
						}
						else
						{
							scratchPath.row = SECTIONFOOTER;
						}
						return scratchPath;
					}

					position += sectionFooterRows;
				}
				scratchPath.section++;
			}
			throw new ArrayIndexOutOfBoundsException( position );
		}

		/**
		 * Only data rows map back. Position starts at the first section's first data row, and each
		 * earlier section adds its rows, its footer and the next header. In the rebuildLayout
		 * example, section 1, row 0 gives 2 + (2 + 0 + 1) = 5. A row past the cached count, or an
		 * unknown section, throws.
		 */
		public int rowFlatIndex( IndexPath rowPath )
		{
			int position = tableHeaderRows + sectionHeaderRows;

			for( int section = 0; section < sectionRowCounts.length; section++ )
			{
				int sectionRowCount = sectionRowCounts[ section ];

				if ( section != rowPath.section )
				{
					position += sectionRowCount + sectionFooterRows + sectionHeaderRows;
				}
				else if ( sectionRowCount > rowPath.row )
				{
					return position + rowPath.row;
				}
				else
				{
					break;
				}
			}
			throw new ArrayIndexOutOfBoundsException( position );
		}

		public class TableHeaderHolder extends RowHolder
		{
			public TextView titleLabel;
			public ImageView imageView;

			public TableHeaderHolder( )
			{
				super( vInflater.inflate( R.layout.listheader_table, recyclerView, false ) );

				titleLabel = itemView.findViewById( R.id.headerText );
				imageView = itemView.findViewById( R.id.headerImage );
				itemView.setEnabled( false );
			}

			@Override
			public void bind( IndexPath indexPath )
			{
				titleLabel.setText( headerText );
				// headerImage comes from configureFromDictionary and is resolved by name at each
				// bind.
				imageView.setImageResource( TappedApp.getDrawableId( headerImage ) );
			}
		}

		public class FooterHolder extends RowHolder
		{
			public TextView footerLabel;

			public FooterHolder(TextView view)
			{
				super(view);

				footerLabel = view;
				footerLabel.setEnabled(false);
			}

			@Override
			public void bind(IndexPath indexPath)
			{
				footerLabel.setText(titleForFooterInSection(indexPath.section));
			}
		}

		public class SectionHeaderHolder extends RowHolder
		{
			public TextView headerLabel;

			public SectionHeaderHolder( TextView view )
			{
				super(view);

				headerLabel = view;
				headerLabel.setEnabled(false);
			}

			@Override
			public void bind( IndexPath indexPath )
			{
				headerLabel.setText( titleForHeaderInSection( indexPath.section ) );
			}
		}

		public class CollapsibleHeaderHolder extends RowHolder
		{
			public TextView titleLabel;
			public ImageView arrowImage;

			public CollapsibleHeaderHolder( )
			{
				super( vInflater.inflate( R.layout.listheader_collapsible, recyclerView, false ));

				titleLabel = itemView.findViewById( R.id.headerText );
				arrowImage = itemView.findViewById( R.id.headerImage );
			}

			@Override
			public void onClick( View v )
			{
				long elapsed = SystemClock.elapsedRealtime() - lastClickTime;

				if ( elapsed > 1_000 )
				{
					lastClickTime = SystemClock.elapsedRealtime();

					int section = indexPath().section;
					// Toggles the section's flag and arrow. rebuildLayout then asks
					// numberOfRowsInSection again, so a subclass that consults collapsibleSections
					// there gets new row counts.
					collapsibleSections[ section ] = ! collapsibleSections[ section ];
					arrowImage.setImageResource( collapsibleSections[ section ]?R.drawable.up:R.drawable.down );

					RowAdapter adapter = RowAdapter.this;

					adapter.rebuildLayout();
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void bind( IndexPath indexPath )
			{
				boolean collapsed = collapsibleSections[ indexPath.section ];

				titleLabel.setText( titleForHeaderInSection( indexPath.section ) );
				arrowImage.setImageResource( collapsed?R.drawable.up:R.drawable.down );
			}
		}
	}

	/**
	 * Shared click timestamp used by every holder's one-second debounce.
	 */
	private long lastClickTime;

	public boolean canEditItem( RecyclerView.ViewHolder holderRow )
	{
		IndexPath indexPath = ((RowHolder)holderRow).indexPath();

		// Only data rows with a current position can be edited; header, footer and unbound holders
		// always return false.
		if (( indexPath != null ) && ( indexPath.row >= 0 ) && canEditItemAt( indexPath ) )
		{
			return true;
		}

		return false;
	}

	public static class DividerDecoration extends RecyclerView.ItemDecoration
	{
		public final Drawable divider;

		public DividerDecoration( Context context )
		{
			divider = context.getDrawable(R.drawable.divider_listrow);
		}

		@Override
		public void onDrawOver( Canvas c, RecyclerView parent, RecyclerView.State state)
		{
			int left;
			int right;
			int top;
			int bottom;

			int childCount = parent.getChildCount();

			for( int index = 0; index < childCount; index++ )
			{
				View child = parent.getChildAt( index );
				int childID = child.getId();

				// The last visible child compares against 0, so it gets a divider unless its own
				// id excludes it.
				int nextID = ( index < ( childCount - 1 ))?parent.getChildAt( index+1 ).getId():0;

				if ( childID == R.id.no_divider ) continue;
				if ( childID == R.id.sectionHeader ) continue;
				if ( childID == R.id.sectionFooter ) continue;
				// No divider is drawn under a header or footer, or under a row directly above a
				// section header.
				if ( nextID == R.id.sectionHeader ) continue;

				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

				left = child.getPaddingLeft();
				right = child.getWidth() - child.getPaddingRight();

				// The divider sits just below the child's bottom margin and spans the child's
				// padded width.
				top = child.getBottom() + params.bottomMargin;
				bottom = top + divider.getIntrinsicHeight();

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}
