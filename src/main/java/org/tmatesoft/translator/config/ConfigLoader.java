/*
 * Builds a RepositoryConfig from a ConfigSnapshot of repository settings. The three static load
 * variants differ only in how they get the snapshot, then run the same sequence. That sequence
 * loads the snapshot's config and fills a ConfigBuilder with the core section, safety mode,
 * exclude and include lists, and per-group URL and authentication settings. It then builds the
 * result and rejects any location that has no Git directory or shares one with another location.
 * Any TranslatorException raised along the way leaves load as a ConfigException naming the config
 * file and base directory.
 */
package org.tmatesoft.translator.config;

import app.author.AuthorMapFile;
import app.author.LogOptions;
import app.errors.RepoException;
import app.repo.ops.SvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.sync.AuthorEmailMapper;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.FileSource;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigLoader {
    
	public static RepositoryConfig load(File path) throws ConfigException {
        ConfigSnapshot locations = RepositoryLocator.locate(path).getSvnSettings();
        return new ConfigLoader(locations).load();
    }
	
    public static RepositoryConfig load(Configuration config) throws ConfigException {
        ConfigSnapshot locations = config.getSvnSettings(); 
        return new ConfigLoader(locations).load();
    }

    public static RepositoryConfig load(ConfigSnapshot locations) throws ConfigException {
        return new ConfigLoader(locations).load();
    }
    
    /**
     * A null input yields RepositoryConfig.ACCEPT_ALL. Otherwise the filter matches the canonical
     * directory of the input or its parent, through PathMatchFilter.
     */
    private static SettingFilter createFilter(FileSource input) {
    	if (input == null) {
    		return RepositoryConfig.ACCEPT_ALL;
    	}
    	
    	File file = canonicalOrAbsolute(input.getDir());
    	File dir = (file == null) ? null : file.getParentFile();
    	
		return new PathMatchFilter(file, dir);
    }
    
    /**
     * Canonical form resolves links and '..' where possible, so equal paths compare equal. If
     * canonicalization throws IOException, the absolute path is used instead.
     */
    static File canonicalOrAbsolute(File value) {
    	try {
    		return value.getCanonicalFile();
    	} catch (IOException e) {
    		return value.getAbsoluteFile();
    	}
    }
    
	/**
	 * Built through createFilter(null), so it is RepositoryConfig.ACCEPT_ALL.
	 */
	private final SettingFilter defaultFilter = createFilter(null);
	private final ConfigSnapshot settings;
	
    private ConfigLoader(ConfigSnapshot locations) {
    	settings = locations;
	}
	
	/**
	 * Wraps any TranslatorException from doLoad with the config file and the absolute base dir, so
	 * callers only handle ConfigException.
	 */
	public RepositoryConfig load() throws ConfigException {
        try {
            return doLoad();
        } catch (TranslatorException e) {
            File path = settings.getConfigFile();
            String details = settings.getBaseDir().getAbsolutePath();
            throw new ConfigException(e, path, "Failed to load Subversion configuration at '%s'", details);
        }
    }
    
    private RepositoryConfig doLoad() throws TranslatorException {        
    	// Runs before every other read of settings in this method, so those reads see the loaded
    	// config.
    	settings.loadConfig();
        
        ConfigBuilder builder = new ConfigBuilder();
        builder.setFilter(defaultFilter);
        
        // A null section means the CORE section is absent, and the error names the base dir.
        SectionSettings section = SectionSettings.create(settings.getConfig());
        
        if (section == null) {
            throw TranslatorException.createFormatted("Section %s is missing in '%s'.", SectionKey.CORE, settings.getBaseDir());
        }
        
        builder.setRepository(section);        
        builder.setTargetDir(settings.getOutputDir());
        builder.setValidateOnly(settings.isEnabled());
        builder.setSourceDir(settings.getRootDir());        
        builder.setEncryption(applyOverrides(new AuthorEmailMapper(settings.getConfigName())));
        
        // A null mode means the fail-safe option holds an unrecognized value; the message lists
        // the three accepted values.
        SafetyMode safetyMode = settings.getMode();
        if (safetyMode == null) {
            throw TranslatorException.createFormatted(
				"Cannot parse '%s': invalid %s option value;\nSupported values are '%s', '%s' and '%s'.",
				settings.getBaseDir(), SettingKey.GENERAL_FAIL_SAFE,
				SafetyMode.GIT_SAFE.getValue(), SafetyMode.SVN_SAFE.getValue(), SafetyMode.AUTO.getValue()
			);
        }
        builder.setPathEncodingMode(safetyMode);
        
        // Local URLs, when the snapshot has them, replace RepositoryConfig.JVM_FLAGS as the
        // exclude list rather than being added to it.
        List extensions = settings.hasLocalUrl() ? settings.getLocalUrls() : RepositoryConfig.JVM_FLAGS;
        for (Iterator it = extensions.iterator(); it.hasNext(); ) {
            String ext = (String) it.next();
            builder.addExclude(ext);
        }
        
        for (Iterator it = settings.getIgnoreList().iterator(); it.hasNext(); ) {
            String pname = (String) it.next();
            builder.addInclude(pname);
        }        
        
        builder.setTranslateMode(settings.getEolStyle());
        builder.setQuiet(settings.isAutoCommit());
        builder.setProcessEols(settings.isSkipUnchanged());
        
        // Each group's loader is created before the URL block and built after it, so the
        // repository dir default set below is already on the group when build runs. Groups without
        // a URL only go through the loader.
        for (Iterator it = settings.listRemoteNames().iterator(); it.hasNext(); ) {
        	String groupName = (String) it.next();
			ServerGroup group = settings.getRemote(groupName);

			GroupSettingsLoader loader = new GroupSettingsLoader(builder, group, groupName);
            		
        	SvnUrl url = group.getUrl();
			if (url != null) {
                builder.setAhMapping(url);                
                
                // A missing root dir defaults to the absolute path of the config's base dir. This
                // changes the group object itself.
                if (group.getRepositoryDir() == null) {
                	group.setRepository(settings.getBaseDir().getAbsolutePath());
                }
                
                builder.setMinimalRevision(group.getFetchInterval());
                builder.setStartRevision(group.getConnectTimeout());
                
                builder.setEndRevision(group.getReadTimeout());
                
                // Subsection names from the config. An auth name is applied only when it appears
                // in this list and createRefSpec returns settings for it.
                List allowed = settings.getSubsectionNames();

                for (Iterator it1 = group.getAuthList().iterator(); it1.hasNext();) {
                    String name = (String) it1.next();
                    // This local variable shadows the settings field, which is why the right-hand
                    // side uses this.settings.
                    AuthenticationSettings settings = this.settings.createRefSpec(name);

                    if (settings != null && allowed.contains(name)) {
                    	ServerSettingsApplier applier = new ServerSettingsApplier(builder, settings, name);
                    	applier.apply();
                    }
                }
			}
			
			loader.build();
        }
        
        RepositoryConfig result = builder.buildOptions();
        // Runs on the built result, after every group has been added.
        checkGitDirs(result);
        
        return result;
    }

	/**
	 * Each location needs a Git directory, and no two locations may share one. The map goes from
	 * location id to Git dir and is scanned for each new location. For example, if locations a and
	 * b both point at /repos/x.git, the check fails on b with a message naming a and b.
	 */
	private void checkGitDirs(RepositoryConfig config) throws TranslatorException {
		Map gitDirs = new HashMap();
        
        for (Iterator it = config.getLocations().iterator(); it.hasNext(); ) {
            ConfigLocation location = (ConfigLocation) it.next();
            File gitDir = location.getGitRepositoryRoot();
            
            if (gitDir == null) {
                throw TranslatorException.createFormatted("Invalid configuration: missing Git directory for '%s' repository", location.getLocationId());
            }
            
            for (Iterator entries = gitDirs.entrySet().iterator(); entries.hasNext(); ) {
                Map.Entry entry = (Map.Entry) entries.next();
                
                if (gitDir.equals(entry.getValue())) {
                    throw TranslatorException.createFormatted(
                		"The same Git directory '%s' is specified for two repositories: '%s' and '%s'",
						gitDir, entry.getKey(), location.getLocationId()
					);
                }
            }
            
            gitDirs.put(location.getLocationId(), gitDir);
        }
	}
	
	/**
	 * With no working dir the options are returned unchanged. Otherwise AuthorMapFile.read reads
	 * that file with options as input, and its RepoException is rethrown as TranslatorException.
	 */
	private LogOptions applyOverrides(LogOptions options) throws TranslatorException {
		File soldeVelFile = settings.getWorkingDir();
		
		if (soldeVelFile == null) {
			return options;
		}
		
		try {
			return AuthorMapFile.read(soldeVelFile, options);
		} catch (RepoException e) {
			throw TranslatorException.createFromCause(e);
		}
	}
}
