/*
 * Holds a ticket owner's id, name and avatar url, compares owners field by field and stores them
 * as {"id","name","icon"}.
 */
package app.config;

import app.core.ValueNode;
import app.model.TicketOwner;
import app.util.StringUtils;

/** The owner of a ticket: user id, name and avatar. */
public class OwnerData implements TicketOwner {
	public String id;
	public String name;
	/**
	 * Starts as an icon with a null url, so matches and writeTo can read icon.url without a null
	 * check.
	 */
	public TicketIcon icon = new TicketIcon(null);

	@Override
	public TicketIcon getIcon() {
		return icon;
	}

	@Override
	public boolean matches(TicketOwner other) {
		if (!(other instanceof OwnerData)) {
			return false;
		}
		OwnerData that = (OwnerData) other;
		return StringUtils.equal(id, that.id) && StringUtils.equal(name, that.name)
				&& StringUtils.equal(icon.url, that.icon.url);
	}

	@Override
	public void writeTo(ValueNode root, int flags) {
		if (id != null) {
			root.putString("id", id);
		}
		if (name != null) {
			root.putString("name", name);
		}
		// Null fields are omitted, and readFrom always rebuilds the icon from the stored url.
		if (icon.url != null) {
			root.putString("icon", icon.url);
		}
	}

	@Override
	public void readFrom(ValueNode root) {
		id = root.getString("id");
		name = root.getString("name");
		icon = new TicketIcon(root.getString("icon"));
	}
}
