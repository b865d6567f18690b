package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * The decoded tiles of one trail map, up to a size in kilobytes. Tile row r, column c is the drawable
 * "<baseName>_r_c"; a tile without its own art shows the map's placeholder drawable "<baseName>".
 */
public class TileCache extends LruCache<String, Bitmap> {
	private final TileMapDrawable map;
	private final Context context;

	public TileCache(TileMapDrawable map, int kilobytes, Context context) {
		super(kilobytes);
		this.map = map;
		this.context = context;
	}

	public static String key(int row, int column) {
		return row + "_" + column;
	}

	@Override
	protected Bitmap create(String key) {
		int id = map.resources.getIdentifier(map.baseName + "_" + key, "drawable", context.getPackageName());
		if (id == 0)
			id = map.resources.getIdentifier(map.baseName, "drawable", context.getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(map.resources, id);
	}

	@Override
	protected int sizeOf(String key, Bitmap tile) {
		return tile.getByteCount() / 1024;
	}
}
