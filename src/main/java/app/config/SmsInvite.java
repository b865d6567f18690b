package app.config;

import app.core.ValueNode;

/**
 * An invite record made by the app. With sendViaSms the sharing server delivers it to its address
 * itself; otherwise the server hands it back in state 3 and the app sends it (GlympseManager).
 */
public class SmsInvite extends SegmentRecord {
	/** An invite to a user of the sharing service, addressed by user id. */
	public static final int TYPE_USER = 3;

	public boolean sendViaSms;

	/**
	 * A new record (state 1) of the given type, recipient name and address. A record without a
	 * tag is tagged with its address, as the ticket allows one record per tag for most types.
	 */
	public static SmsInvite create(int type, String name, String tag, String address) {
		SmsInvite invite = new SmsInvite();
		invite.type = type;
		invite.state = 1;
		invite.kind = name;
		invite.address = address;
		invite.tag = (tag == null) ? address : tag;
		return invite;
	}

	@Override
	public SmsInvite clone() {
		return copyInto(new SmsInvite());
	}

	@Override
	public void writeTo(ValueNode root, int flags) {
		super.writeTo(root, flags);
		root.putBoolean("sms", sendViaSms);
	}

	@Override
	public void readFrom(ValueNode root) {
		super.readFrom(root);
		sendViaSms = root.getBoolean("sms");
	}
}
