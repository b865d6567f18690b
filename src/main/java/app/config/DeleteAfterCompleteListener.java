/*
 * On event type 4 carrying flag 0x4000000, reads the owner's delete-after-complete mode. Mode 1
 * deletes the ticket and mode 2 only logs, then the listener unregisters itself from the ticket.
 */
package app.config;

import app.model.SharingSession;
import app.model.Listener;

public class DeleteAfterCompleteListener implements Listener {
	@Override
	public void dispatchEvent(SharingSession source, int eventType, int flags, Object param) {
		if (4 == eventType && (0x4000000 & flags) != 0) {
			ManagedTicket ticket = (ManagedTicket)param;
			HistoryLog.log(1, "[DeleteAfterComplete.ticketCompleted]");
			int mode = owner.getSettings().getDeleteAfterComplete();
			
			if (1 == mode) {
				HistoryLog.log(1, "[DeleteAfterComplete.ticketCompleted] Deleting immediately");
				ticket.delete();
			}
			else if (2 == mode) {
				HistoryLog.log(1, "[DeleteAfterComplete.ticketCompleted] Scheduling deletion (not yet implemented)");
			}
			
			// Unregistering happens for every mode, so each ticket is handled at most once.
			ticket.removeListener(this);
		}
	}
	
	public AppHost owner;
}
