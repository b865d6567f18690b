/*
 * Fills a cell from BannerManager's banner: the message goes into the label, while the url and
 * title are written into the config before setTitle runs, so they shape the title.
 */
package com.welriria.cells;

import android.content.Context;
import android.widget.TextView;

import com.welriria.POWDERHORN.R;

import app.codec.JsonObject;
import app.sync.BannerManager;
import app.ui.BaseCell;

public class BannerCell extends BaseCell {

	public BannerCell(Context context) {
		super(context, null, 0);
	}

	public BannerCell(Context context, JsonObject config) {
		super(context, R.layout.cell_banner, config);
		TextView label = findViewById(R.id.message);
		JsonObject banner = BannerManager.getInstance().banner;
		
		String s = banner.getString("message");
		String url = banner.getString("url");
		// An empty or missing url disables the button; otherwise the message gains a tap hint and
		// the config gets the url.
		if ((url == null) || (url.length() <= 0)) {
			button.setEnabled(false);
		} else {
			s = s + " Tap for more information…";
			config.put("url", url);
		}
		
		String title = banner.getString("title");
		if ((title == null) || (title.length() == 0)) {
			config.put("hideTitle", true);
		} else {
			config.put("shortName", title);
		}
		
		setTitle();
		if (standardFace != null) {
			label.setTypeface(standardFace);
		}
		label.setText(s);
	}

}
