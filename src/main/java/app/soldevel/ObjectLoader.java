/*
 * Wraps an optional MergeInfo; of() turns null into the shared EMPTY instance, whose getMergeInfo
 * returns null.
 */
package app.soldevel;

public class ObjectLoader {

	public static ObjectLoader EMPTY = new ObjectLoader();

	private final MergeInfo mergeInfo;

	public static ObjectLoader of(MergeInfo mergeInfo) {
		if (mergeInfo == null)
			return EMPTY;

		return new ObjectLoader(mergeInfo);
	}

	private ObjectLoader() {
		this.mergeInfo = null;
	}

	private ObjectLoader(MergeInfo mergeInfo) {
		this.mergeInfo = mergeInfo;
	}

	public MergeInfo getMergeInfo() {
		return mergeInfo;
	}
	
}
