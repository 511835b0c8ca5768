/*
 * Immutable set of step lists, one for each kind of action, with a flag that selects which list is
 * current. A null list becomes an empty list, and the others are wrapped read-only. EMPTY has
 * every list empty and is not rebasing.
 */
package app.repo.ops;

import java.util.Collections;
import java.util.List;

public class StepPlan {
	public static final StepPlan EMPTY = new StepPlan(false, null, null, null, null, null);
	private final List pickList;
	private final List rewordList;
	private final List editList;
	private final List squashList;
	private final List fixupList;
	private final boolean rebasing;

	public StepPlan(final boolean rebasing, final List pickList, final List rewordList, final List editList, final List squashList, final List fixupList) {
		this.rebasing = rebasing;
		this.pickList = copyOrEmpty(pickList);
		this.rewordList = copyOrEmpty(rewordList);
		this.editList = copyOrEmpty(editList);
		this.squashList = copyOrEmpty(squashList);
		this.fixupList = copyOrEmpty(fixupList);
	}

	public List getPickList() {
		return this.pickList;
	}

	public List getRewordList() {
		return this.rewordList;
	}

	public List getEditList() {
		return this.editList;
	}

	public List getSquashList() {
		return this.squashList;
	}

	public List getFixupList() {
		return this.fixupList;
	}

	public boolean isRebasing() {
		return this.rebasing;
	}

	/**
	 * The pick list is returned when not rebasing, and the squash list when rebasing.
	 */
	public List getCurrentList() {
		if (!isRebasing()) {
			return getPickList();
		} else {
			return getSquashList();
		}
	}

	/**
	 * The read-only view is backed by the caller's list, so later changes to that list still show
	 * through.
	 */
	private static List copyOrEmpty(final List list) {
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}
}
