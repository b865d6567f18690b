/*
 * Holds one Drawable, given at construction and returned as is by getDrawable.
 */
package app.platform;

import android.graphics.drawable.Drawable;

/** A user's avatar image. */
public class AvatarDrawable {
	public final Drawable drawable;

	public AvatarDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}
}
