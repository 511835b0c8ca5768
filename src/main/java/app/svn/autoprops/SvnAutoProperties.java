/*
 * Adds Subversion auto-properties, taken from SVNKit options, to the properties a record already
 * carries. collectProperties asks the options which auto-properties apply to the target path, then
 * merges them over the record's map. Keys that ReplayEditor reports as special for the configured
 * Notifier are skipped, and the remaining auto-property values replace record values that have the
 * same key.
 */
package app.svn.autoprops;

import app.repo.tree.ReplayEditor;
import app.soldevel.RepoContext;
import app.repo.ops.Notifier;
import app.repo.ops.SubmoduleRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

public class SvnAutoProperties implements PropertyComputer
{
    private final ISVNOptions options;
    private final Notifier config;


    public static SvnAutoProperties create(Notifier config)
    {
        return new SvnAutoProperties(new DefaultSVNOptions(), config);
    }


    /**
     * The options are read from configFile in read-only mode.
     */
    public static SvnAutoProperties createFromFile(File configFile, Notifier config)
    {
        DefaultSVNOptions options = new DefaultSVNOptions(configFile, true);
        return new SvnAutoProperties(options, config);
    }


    public SvnAutoProperties(ISVNOptions options, Notifier config)
    {
        this.options = options;
        this.config = config;
    }



    public Map collectProperties(RepoContext file, String target, SubmoduleRecord baton)
    {
        Map autoProperties = options.applyAutoProperties(new File(target), null);
        return mergeProperties(baton.getProperties(), autoProperties);
    }


    private Map mergeProperties(Map baton, Map autoProperties)
    {
        // When nothing applies, the record's map is returned as is, without a copy.
        if (autoProperties == null || autoProperties.size() == 0)
        {
            return baton;
        }

        // Copying first leaves the record's own map untouched while auto-properties are added.
        HashMap res = new HashMap(baton);

        addAutoProperties(res, autoProperties);

        return res;
    }


    private void addAutoProperties(Map result, Map autoProperties)
    {
        for (Object o : autoProperties.entrySet())
        {
            // Keys and values are cast to String; each value is wrapped as an SVNPropertyValue
            // before it is stored.
            String key = (String)((Map.Entry)o).getKey();
            String value = (String)((Map.Entry)o).getValue();

            if (isIgnored(key))
            {
                continue;
            }

            result.put(key, SVNPropertyValue.create(value));
        }
    }



    private boolean isIgnored(String key)
    {
        return ReplayEditor.isSpecialProperty(key, config);
    }



}
