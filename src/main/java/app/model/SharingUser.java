package app.model;

import app.data.LocationSample;
import app.platform.AvatarDrawable;

/**
 * A user: name and nickname, avatar, current ticket and last location.
 */
public interface SharingUser extends Observer {
	String getName();
	String getNickname();
	void setNickname(String nickname);
	AvatarDrawable getAvatarHolder();
	void setAvatar(AvatarDrawable avatar);
	Page getTicket();
	LocationSample getScan();
	/** Stops following the user. */
	void unfollow();
}// interface SharingUser
