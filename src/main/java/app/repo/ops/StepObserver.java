/*
 * Callback for each processed step, with a no-op default.
 */
package app.repo.ops;

public interface StepObserver {
	StepObserver NONE = new NoopObserver();

	void onStep(final ObjectRef subject, final Branch ref, final long remained);
}
