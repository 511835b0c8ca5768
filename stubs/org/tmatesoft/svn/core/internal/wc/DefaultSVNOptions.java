/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Options read from the "config" file of a Subversion configuration directory (INI format):
 * here the [miscellany] enable-auto-props switch and the [auto-props] section.
 */
public class DefaultSVNOptions implements ISVNOptions {

    private final File configFile;
    private final boolean readOnly;
    private Map<String, Map<String, String>> sections;

    /**
     * Options of the user's default configuration directory.
     */
    public DefaultSVNOptions() {
        this(SVNWCUtil.getDefaultConfigurationDirectory(), true);
    }

    /**
     * Options from a configuration directory, or from a config file given directly.
     */
    public DefaultSVNOptions(File configDirectoryOrFile, boolean readOnly) {
        File location = configDirectoryOrFile == null ? SVNWCUtil.getDefaultConfigurationDirectory() : configDirectoryOrFile;
        this.configFile = location.isDirectory() ? new File(location, "config") : location;
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isUseAutoProperties() {
        String value = getValue("miscellany", "enable-auto-props");
        return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("on") || value.equals("1"));
    }

    /**
     * Each [auto-props] line "pattern = name=value;name2=value2" whose file-name pattern matches
     * adds its properties; ";;" stands for a literal semicolon.
     */
    public Map applyAutoProperties(File file, Map target) {
        Map result = target == null ? new HashMap() : target;
        if (file == null || !isUseAutoProperties()) {
            return result;
        }
        Map<String, String> autoProps = getSection("auto-props");
        String name = file.getName();
        for (Map.Entry<String, String> entry : autoProps.entrySet()) {
            if (!globToPattern(entry.getKey()).matcher(name).matches()) {
                continue;
            }
            for (String assignment : splitAssignments(entry.getValue())) {
                String item = assignment.trim();
                if (item.length() == 0) {
                    continue;
                }
                int eq = item.indexOf('=');
                String propName = (eq < 0 ? item : item.substring(0, eq)).trim();
                String propValue = eq < 0 ? "" : item.substring(eq + 1).trim();
                if (propValue.length() > 1 && propValue.startsWith("\"") && propValue.endsWith("\"")) {
                    propValue = propValue.substring(1, propValue.length() - 1);
                }
                if (propName.length() > 0) {
                    result.put(propName, propValue);
                }
            }
        }
        return result;
    }

    private static String[] splitAssignments(String value) {
        String[] parts = value.replace(";;", "\u0000").split(";", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].replace('\u0000', ';');
        }
        return parts;
    }

    private static Pattern globToPattern(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else if (c == '[') {
                int close = glob.indexOf(']', i + 1);
                if (close > i) {
                    regex.append('[').append(glob.substring(i + 1, close).replace("\\", "\\\\")).append(']');
                    i = close;
                } else {
                    regex.append("\\[");
                }
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    private String getValue(String section, String key) {
        return getSection(section).get(key);
    }

    private synchronized Map<String, String> getSection(String section) {
        if (sections == null) {
            sections = readIni(configFile);
        }
        Map<String, String> values = sections.get(section);
        return values == null ? new LinkedHashMap<String, String>() : values;
    }

    private static Map<String, Map<String, String>> readIni(File file) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        if (!file.isFile()) {
            return result;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Map<String, String> current = null;
            String lastKey = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                    continue;
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    String name = trimmed.substring(1, trimmed.length() - 1).trim();
                    current = result.get(name);
                    if (current == null) {
                        current = new LinkedHashMap<String, String>();
                        result.put(name, current);
                    }
                    lastKey = null;
                    continue;
                }
                if (current == null) {
                    continue;
                }
                if (Character.isWhitespace(line.charAt(0)) && lastKey != null) {
                    current.put(lastKey, current.get(lastKey) + " " + trimmed);
                    continue;
                }
                int sep = indexOfSeparator(trimmed);
                if (sep > 0) {
                    lastKey = trimmed.substring(0, sep).trim();
                    current.put(lastKey, trimmed.substring(sep + 1).trim());
                }
            }
        } catch (IOException e) {
            org.tmatesoft.svn.util.SVNDebugLog.getDefaultLog().logFine(org.tmatesoft.svn.util.SVNLogType.DEFAULT, e);
        }
        return result;
    }

    /**
     * The first '=' or ':' splits key from value; for auto-props the pattern itself never holds
     * '=', so the first '=' is the one.
     */
    private static int indexOfSeparator(String line) {
        int eq = line.indexOf('=');
        int colon = line.indexOf(':');
        if (eq < 0) {
            return colon;
        }
        return colon < 0 ? eq : Math.min(eq, colon);
    }
}
