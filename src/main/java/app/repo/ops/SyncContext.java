/*
 * Pairs fetch settings with log options. copy duplicates the settings through FetchSettings.copy
 * but shares the same LogOptions instance. createDefault uses a new FetchSettings with
 * LogOptions.DEFAULT.
 */
package app.repo.ops;

import app.author.LogOptions;

public class SyncContext {
	private final FetchSettings settings;
	private final LogOptions options;
	
	public static SyncContext createDefault() {
		return new SyncContext(new FetchSettings(), LogOptions.DEFAULT);
	}

	public SyncContext(FetchSettings settings, LogOptions options) {
		this.settings = settings;
		this.options = options;
	}
	
	public FetchSettings getSettings() {
		return settings;
	}
	
	public LogOptions getOptions() {
		return options;
	}
	
	public SyncContext copy() {
		return new SyncContext(settings.copy(), options);
	}
}
