/*
 * Keeps a running total of sizes and a separate count; neither is synchronized.
 */
package app.repo.ops;

public class ReceiveStats {

	private long total = 0;
	private long count;

	public long getTotal() {
		return total;
	}

	/**
	 * Returns the total this size would give without changing it.
	 */
	public long totalWith(long size) {
		return total + size;
	}

	public void addToTotal(long size) {
		this.total = totalWith(size);
	}

	public long getCount() {
		return count;
	}

	public void increment() {
		count++;
	}
}
