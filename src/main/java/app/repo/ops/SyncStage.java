/*
 * Stages of a sync, each with a stored name that toString returns and fromName looks up, so
 * fromName(s.toString()) gives back s.
 */
package app.repo.ops;

public enum SyncStage {
	NOT_STARTED("notStarted"),

	DETACHED_CHECKOUT("checkout"),
	
	DETACHED_FETCH("fetch"),

	DETACHED_JOIN("join"),
	
	FINISHED("finished");
	
	private final String name;
	
	public static SyncStage fromName(String name) {
		SyncStage[] allStages = values();
		for (int i = 0; i < allStages.length; i++) {			
			SyncStage s = allStages[i];
			if (s.name.equals(name)) {
				return s;
			}
		}
		// Unknown names and null both give null; the comparison is case-sensitive.
		return null;
	}
	
	private SyncStage(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
