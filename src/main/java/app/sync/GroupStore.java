package app.sync;

/** The signed-in user's leaderboard groups, held by LeaderboardManager. */
public class GroupStore {
	public static final GroupStore INSTANCE = new GroupStore();

	public boolean isLoaded() {
		return LeaderboardManager.instance.groupMemberships != null;
	}

	public void load() {
		LeaderboardManager.instance.fetchGroupMemberships();
	}
}
