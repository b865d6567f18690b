/*
 * Runs the item picked in the ticket-action dialog from GlympseSharingController.tappedAt, finding
 * the ticket again by ID. A one-item array means resend; otherwise item 0 extends and any other
 * item expires.
 */
package app.leaderboard;

import android.content.DialogInterface;

import com.welriria.app.GlympseManager;

import app.config.ManagedTicket;
import app.model.Page;

/**
 * Processes the dialog click from the resend, extend and expire ticket options
 */
public class TicketActionClickListener implements DialogInterface.OnClickListener {

	public final GlympseSharingController controller;
	public final String[] actions;
	public final String ticketId;
	
	public TicketActionClickListener(GlympseSharingController controller, String[] actions, String ticketId) {
		this.controller = controller;
		this.actions = actions;
		this.ticketId = ticketId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// Resend sends an updated clone, then cancels the original, so a new ticket replaces the
		// old one.
		if (actions.length == 1)
		{
			GlympseManager manager = GlympseManager.getInstance();
			ManagedTicket ticket = manager.glympse.getTicketManager().findTicket(ticketId);
			if (ticket != null)
			{
				Page copy = ticket.clone();
				copy.applyUpdate(manager.durationMinutes * 1000, null, null);
				copy.putValue(100L, manager.shareMessage);
				manager.glympse.sendTicket(copy);
				ticket.requestCancel();
			}
		} else if (which == 0) {
			GlympseManager manager = GlympseManager.getInstance();
			ManagedTicket ticket = manager.glympse.getTicketManager().findTicket(ticketId);
			if (ticket != null)
			{
				ticket.applyUpdate(manager.durationMinutes * 1000, null, null);
			}
		} else {
			GlympseManager manager = GlympseManager.getInstance();
			ManagedTicket ticket = manager.glympse.getTicketManager().findTicket(ticketId);
			if (ticket != null)
			{
				ticket.truncate();
			}
		}
		// Clears the controller's reference so that tappedAt has no stale dialog to dismiss.
		controller.actionDialog = null;
	}

}
