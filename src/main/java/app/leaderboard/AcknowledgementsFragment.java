package app.leaderboard;

import android.os.Bundle;

import com.welriria.apis.WebViewController;

import app.codec.JsonArray;
import app.codec.JsonObject;
import com.welriria.app.TappedApp;
import app.sync.ConfigLoader;

public class AcknowledgementsFragment extends SectionedTableFragment
{
  public JsonArray	items;

  @Override public int	numberOfSections()			        { return(1); }
  @Override public int  numberOfRowsInSection(int section)	{ return(items.size()); }

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    items = (JsonArray)ConfigLoader.loadPlist(null, "Acknowledgements");

    // Walks backwards so removing index i never shifts an entry still to be checked; an entry that
    // throws, such as one without a name, is kept.
    for(int i = items.size();--i >= 0;)
    {
      try
      {
	JsonObject item = (JsonObject)items.get(i);

	if(item.getString("name").equals("ical4k") && TappedApp.userSession.settings.getString("eventTypeICS") == null)
	  items.elements.remove(i);
      }

      catch(Exception e) { }
    }
  }

  @Override public void onStart() { super.onStart(); }

  @Override public RowHolder holderForType(int type) { return(new AcknowledgementHolder()); }
  @Override public void tappedAt(IndexPath indexPath) {}

  @Override public void tappedAccessoryAt(IndexPath indexPath)
  {
    JsonObject license = (JsonObject)items.get(indexPath.row);

    // For licenseType MIT this reads the asset license/MIT.txt; the '<p>' tag separates the url
    // from the license text.
    String url = "license/" + license.values.get("licenseType") + ".txt";
    String text = license.values.get("copyright") + ConfigLoader.readAsset(url) + "<p>" + license.values.get("url");

    String name = license.getString("name");

    WebViewController controller = WebViewController.newInstanceWithString(text, name); 

    hostActivity.showFragment(controller);
  }

  public class AcknowledgementHolder extends SimpleRow
  {
    public AcknowledgementHolder() { super(); }

    @Override public void bind(IndexPath indexPath)
    {
      JsonObject item = (JsonObject)items.get(indexPath.row);

      label.setText(item.getString("name"));
      accessoryImage.setImageBitmap(moreImage);
      itemView.setEnabled(false);
    }
  }
}
