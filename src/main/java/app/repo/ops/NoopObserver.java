package app.repo.ops;

/**
 * Observer that ignores every step.
 */
class NoopObserver implements StepObserver {

	/**
	 * Steps are dropped, so subject, ref and remained are never read.
	 */
	public void onStep(ObjectRef subject, Branch ref, long remained) {
	}
}
