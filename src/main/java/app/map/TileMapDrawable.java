/*
 * Draws a tiled trail map. It works out from the canvas clip which rows and columns are visible
 * and draws each of those tiles from tileCache, scaled into its square. The public fields are
 * filled in by its user before drawing.
 */
package app.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A trail map of mapWidth x mapHeight pixels made of square tiles of tileSize, in rows of columns;
 * only the tiles inside the canvas clip are fetched (from tileCache) and drawn.
 */
public class TileMapDrawable extends Drawable {
	public String baseName;
	public TileCache tileCache;
	public Resources resources;
	public float tileSize;
	public double columns;
	public float mapWidth, mapHeight;
	private final Rect clip = new Rect();

	@Override
	public void draw(Canvas canvas) {
		// An empty clip draws nothing.
		if (!canvas.getClipBounds(clip))
			return;
		// Columns are clamped to 0..columns-1; e.g. with tileSize 256, a clip from 300 to 900
		// gives columns 1 to 3.
		int first = Math.max(0, (int) (clip.left / tileSize)), last = (int) Math.min(columns - 1, clip.right / tileSize);
		// The last row is ceil(mapHeight/tileSize)-1, so a partial bottom row is still drawn.
		int top = Math.max(0, (int) (clip.top / tileSize)), bottom = (int) Math.min(Math.ceil(mapHeight / tileSize) - 1, clip.bottom / tileSize);
		for (int row = top; row <= bottom; row++)
			for (int column = first; column <= last; column++) {
				Bitmap tile = tileCache.get(TileCache.key(row, column));
				// A tile with no drawable at all comes back null, and its square is left undrawn.
				if (tile != null)
					canvas.drawBitmap(tile, null, new Rect((int) (column * tileSize), (int) (row * tileSize),
							(int) ((column + 1) * tileSize), (int) ((row + 1) * tileSize)), null);
			}
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) mapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) mapHeight;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
