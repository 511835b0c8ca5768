package org.tmatesoft.translator.config;

import app.repo.ops.ah;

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
    
	/**
	 * Three entry points that all build a ConfigLoader over a snapshot and run the same load.
	 */
	public static RepositoryConfig load(File path) throws ConfigException {
        ConfigSnapshot locations = RepositoryLocator.bundledAt(path);
        return new ConfigLoader(locations).load();
    }
	
    public static RepositoryConfig load(Configuration config) throws ConfigException {
        ConfigSnapshot locations = config.getSnapshot(); 
        return new ConfigLoader(locations).load();
    }

    public static RepositoryConfig load(ConfigSnapshot locations) throws ConfigException {
        return new ConfigLoader(locations).load();
    }
    
    /**
     * A null input means no filtering. Otherwise locations are matched against the canonical file
     * and its parent directory.
     */
    private static SettingFilter createFilter(FileSource input) {
    	if (input == null) {
    		return RepositoryConfig.noFilter;
    	}
    	
    	File file = canonicalOrAbsolute(input.getFile());
    	File dir = (file == null) ? null : file.getParentFile();
    	
		return new PathMatchFilter(file, dir);
    }
    
    /**
     * Falls back to the absolute path when canonicalization fails with an IOException.
     */
    static File canonicalOrAbsolute(File value) {
    	try {
    		return value.getCanonicalFile();
    	} catch (IOException e) {
    		return value.getAbsoluteFile();
    	}
    }
    
	/**
	 * Always the no-filter instance, because createFilter is called with null.
	 */
	private final SettingFilter defaultFilter = createFilter(null);
	private final ConfigSnapshot settings;
	
    private ConfigLoader(ConfigSnapshot locations) {
    	settings = locations;
	}
	
	/**
	 * Any TranslatorException is rewrapped with the config file and the absolute config directory
	 * for the message.
	 */
	public RepositoryConfig load() throws ConfigException {
        try {
            return doLoad();
        } catch (TranslatorException e) {
            File path = settings.getFile();
            String details = settings.getConfigDir().getAbsolutePath();
            throw new ConfigException(e, path, "Failed to load Subversion configuration at '%s'", details);
        }
    }
    
    private RepositoryConfig doLoad() throws TranslatorException {        
    	// The snapshot is reset first, so repeated loads start from the same state.
    	settings.reset();
        
        ConfigBuilder builder = new ConfigBuilder();
        builder.setFilter(defaultFilter);
        
        SectionSettings section = SectionSettings.parse(settings.getSectionName());
        
        if (section == null) {
            throw TranslatorException.of("Section %s is missing in '%s'.", SectionKey.GENERAL, settings.getConfigDir());
        }
        
        builder.setSectionSettings(section);        
        builder.setRemote(settings.getRemoteSettings());
        builder.setProject(settings.getProjectSettings());
        builder.setLogSettings(settings.getLogSettings());        
        builder.setAuthorFilter(applyOverrides(new AuthorEmailMapper(settings.getEmailDomain())));
        
        SafetyMode safetyMode = settings.getSafetyMode();
        if (safetyMode == null) {
            throw TranslatorException.of(
				"Cannot parse '%s': invalid %s option value;\nSupported values are '%s', '%s' and '%s'.",
				settings.getConfigDir(), SettingKey.GENERAL_FAIL_SAFE,
				SafetyMode.GIT_SAFE.getValue(), SafetyMode.SVN_SAFE.getValue(), SafetyMode.AUTO.getValue()
			);
        }
        builder.setSafetyMode(safetyMode);
        
        // With no extra names configured, the default list is used.
        List extensions = settings.hasExtraNames() ? settings.getExtraNames() : RepositoryConfig.defaultList;
        for (Iterator it = extensions.iterator(); it.hasNext(); ) {
            String ext = (String) it.next();
            builder.addExtraName(ext);
        }
        
        for (Iterator it = settings.getProjectNames().iterator(); it.hasNext(); ) {
            String pname = (String) it.next();
            builder.addProjectName(pname);
        }        
        
        builder.setLicense(settings.getLicense());
        builder.setInstallation(settings.getInstallation());
        builder.setMirror(settings.getMirror());
        
        for (Iterator it = settings.getGroupNames().iterator(); it.hasNext(); ) {
        	String groupName = (String) it.next();
			ServerGroup group = settings.getGroup(groupName);

			GroupSettingsLoader loader = new GroupSettingsLoader(builder, group, groupName);
            		
        	// Groups without a url skip the server setup, but their loader still runs below.
        	ah url = group.getUrl();
			if (url != null) {
                builder.setServerUrl(url);                
                
                // A missing root dir defaults to the absolute path of the config file. This
                // changes the group object itself.
                if (group.getRootDir() == null) {
                	group.setRootDir(settings.getFile().getAbsolutePath());
                }
                
                builder.setDirectoryName(group.getDirectoryName());
                builder.setBranchPattern(group.getBranchPattern());
                
                builder.setRepoOptions(group.getRepoOptions());
                
                List allowed = settings.getAllowedNames();

                for (Iterator it1 = group.getMemberNames().iterator(); it1.hasNext();) {
                    String name = (String) it1.next();
                    AuthenticationSettings settings = this.settings.getAuthSettings(name);

                    // Credentials are applied only when the name has authentication settings and
                    // also appears in the allowed list.
                    if (settings != null && allowed.contains(name)) {
                    	ServerSettingsApplier applier = new ServerSettingsApplier(builder, settings, name);
                    	applier.apply();
                    }
                }
			}
			
			loader.load();
        }
        
        RepositoryConfig result = builder.build();
        checkGitDirs(result);
        
        return result;
    }

	/**
	 * Every location needs a Git directory, and no two locations may share one. The map is keyed
	 * by location name, and each new directory is checked against every earlier one.
	 */
	private void checkGitDirs(RepositoryConfig config) throws TranslatorException {
		Map gitDirs = new HashMap();
        
        for (Iterator it = config.getLocations().iterator(); it.hasNext(); ) {
            ConfigLocation location = (ConfigLocation) it.next();
            File gitDir = location.getGitDir();
            
            if (gitDir == null) {
                throw TranslatorException.of("Invalid configuration: missing Git directory for '%s' repository", location.getName());
            }
            
            for (Iterator entries = gitDirs.entrySet().iterator(); entries.hasNext(); ) {
                Map.Entry entry = (Map.Entry) entries.next();
                
                if (gitDir.equals(entry.getValue())) {
                    throw TranslatorException.of(
                		"The same Git directory '%s' is specified for two repositories: '%s' and '%s'",
						gitDir, entry.getKey(), location.getName()
					);
                }
            }
            
            gitDirs.put(location.getName(), gitDir);
        }
	}
	
	/**
	 * With no directory-properties file the options are returned unchanged. The library's
	 * exception is rethrown as a TranslatorException.
	 */
	private a.a.a.a.a.d.g applyOverrides(a.a.a.a.a.d.g options) throws TranslatorException {
		File soldeVelFile = settings.getSoldeVelFile();
		
		if (soldeVelFile == null) {
			return options;
		}
		
		try {
			return a.a.a.a.a.d.d.a(soldeVelFile, options);
		} catch (a.a.a.a.c.d e) {
			throw TranslatorException.of(e);
		}
	}
}
