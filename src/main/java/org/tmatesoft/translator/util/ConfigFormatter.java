/*
 * Looks up help and configuration text in three resource bundles, one each for commands, options
 * and config sections, and expands placeholders in that text. Each public getter builds keys from
 * a command, option or section name plus a fixed suffix and reads them through
 * lookupBundleWithReplacements. That lookup substitutes ${value} or ${sectionId} together with the
 * product placeholders from ReplacementMap. Missing or blank entries come back as null, and each
 * getter turns that into null, an empty string or an exception. One shared instance is built from
 * the client bundles when the class loads.
 */
package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Option;

public class ConfigFormatter {
    
    private static final ConfigFormatter instance;
    
    static {
        // This block runs before NO_REPLACEMENTS further down is initialised, so the constructor
        // must not touch that field.
        ResourceBundle commands = ResourceBundle.getBundle("org.tmatesoft.translator.client.commands");
        ResourceBundle options = ResourceBundle.getBundle("org.tmatesoft.translator.client.options");
        ResourceBundle config = ResourceBundle.getBundle("org.tmatesoft.translator.client.config");
        
        instance = new ConfigFormatter(commands, options, config);
    }
    
    public static ConfigFormatter getInstance() {
        return instance;
    }
    
    /**
     * Regular expressions that match the literal placeholder text, used as String.replaceAll
     * patterns.
     */
    private static final String PROGRAM_NAME_PLACEHOLDER = "\\$\\{programName\\}";
    private static final String PROGRAM_FULL_NAME_PLACEHOLDER = "\\$\\{programFullName\\}";
    private static final String PROGRAM_HOST_PLACEHOLDER = "\\$\\{programHost\\}";
    private static final String VALUE_PLACEHOLDER = "\\$\\{value\\}";
    
    private static final String VALUE_TEMPLATE = VALUE_PLACEHOLDER;
    
    private static final String SECTION_ID_PLACEHOLDER = "\\$\\{sectionId\\}";
    
    private static final String PREVIEW_SUFFIX = ".preview";
    private static final String DESCRIPTION_SUFFIX = ".description";
    
    private static final String VALUE_SUFFIX = ".value";
    private static final String VALUES_SUFFIX = ".values";
    private static final String VALUE_LOOKUP_SUFFIX = ".value";
    
    private static final String SECTION_ID_SUFFIX = ".section.id";
    private static final String HEADER_SUFFIX = ".header";
    
    /**
     * With a null replacement the shared default map itself is returned, so callers must treat the
     * result as read-only. Otherwise a fresh copy of the defaults gets one extra entry, for
     * example ${value} mapped to a command value.
     */
    private static Map withReplacement(String placeholder, String replacement) {
        if (replacement == null) {
            return NO_REPLACEMENTS;
        }
        
        Map replacements = new HashMap();
        replacements.putAll(NO_REPLACEMENTS);
        replacements.put(placeholder, replacement);
        
        return replacements;
    }
    
    private static final Map NO_REPLACEMENTS = new ReplacementMap();
    private final ResourceBundle commandsBundle;
    private final ResourceBundle optionsBundle;
    private final ResourceBundle configBundle;

    public ConfigFormatter(ResourceBundle commandsBundle, ResourceBundle optionsBundle, ResourceBundle configBundle) {
        this.commandsBundle = commandsBundle;
        this.optionsBundle = optionsBundle;
        this.configBundle = configBundle;
    }
    
    /**
     * Prefers the '<command>.values' entry and falls back to '<command>.value'. For command
     * "install" that means install.values, then install.value. A null command looks up the bare
     * suffixes. The result is null when both entries are absent or blank.
     */
    public String getCommandValue(String commandName) {
        String valuesSuffix = commandName == null ? VALUES_SUFFIX : commandName + VALUES_SUFFIX;
        String valuesKey = lookupBundle(commandsBundle, valuesSuffix);
        
        String valueSuffix = commandName == null ? VALUE_LOOKUP_SUFFIX : commandName + VALUE_LOOKUP_SUFFIX;
        
        return valuesKey == null ? lookupBundle(commandsBundle, valueSuffix) : valuesKey;
    }
    
    /**
     * Checks only the '.value' key, so a command that has just a '.values' entry still counts as
     * missing its value.
     */
    public boolean isValueMissing(String commandName) {
        String valueSuffix = commandName == null ? VALUE_LOOKUP_SUFFIX : commandName + VALUE_LOOKUP_SUFFIX;
        String valueKey = lookupBundle(commandsBundle, valueSuffix);
        
        return valueKey == null;
    }
    
    /**
     * Reads '<command>.preview' and fills ${value} with getCommandValue's result. When that result
     * is null, only the product placeholders are replaced and ${value} stays in the text.
     */
    public String getCommandPreview(String commandName) throws CommandException {
        String value = getCommandValue(commandName);
        String previewSuffix = commandName == null ? PREVIEW_SUFFIX : commandName + PREVIEW_SUFFIX;
        String previewKey = lookupBundleWithReplacements(commandsBundle, previewSuffix, withReplacement(VALUE_PLACEHOLDER, value));
        if (previewKey == null) {
            throw CommandException.create("No preview found for command '%s'.", commandName);
        }
        
        return previewKey;
    }
    
    /**
     * Falls back to the preview when '<command>.description' is absent or blank. If the preview is
     * missing too, its exception is wrapped.
     */
    public String getCommandDescription(String commandName) throws TranslatorException {
        String value = getCommandValue(commandName);
        String descriptionSuffix = commandName == null ? DESCRIPTION_SUFFIX : commandName + DESCRIPTION_SUFFIX;
        String descriptionKey = lookupBundleWithReplacements(commandsBundle, descriptionSuffix, withReplacement(VALUE_PLACEHOLDER, value));
        if (descriptionKey == null) {
            try {
                return getCommandPreview(commandName);
            } catch (TranslatorException e) {
                throw TranslatorException.wrap(e, "Neither preview nor description found for command '%s'", commandName);
            }
        }
        
        return descriptionKey;
    }
    
    /**
     * Tries keys from most to least specific and returns the first non-blank entry, or null. For
     * command c and an option with long name l and short name s, the keys are c.l.value, l.value,
     * then s.value. The first key is skipped without a command, and the last without a short name.
     */
    public String getOptionValue(String commandName, Option option) {
        String value = null;
        
        List keys = new ArrayList();
        if (commandName != null) {
            keys.add(commandName + '.' + option.getLongName() + VALUE_LOOKUP_SUFFIX);
        }
        keys.add(option.getLongName() + VALUE_LOOKUP_SUFFIX);
        if (option.getShortName() != null) {
            keys.add(option.getShortName() + VALUE_LOOKUP_SUFFIX);
        }
        
        for (Iterator anyKeys = keys.iterator(); anyKeys.hasNext();) {
            String anyKey = (String) anyKeys.next();
            value = lookupBundle(optionsBundle, anyKey);
            if (value != null) {
                break;
            }
        }
        
        return value;
    }
    
    /**
     * Uses the same key order as getOptionValue, without the '.value' suffix, and fills ${value}
     * in the first description found. It throws when no key has a non-blank entry.
     */
    public String getOptionDescription(String commandName, Option option) throws TranslatorException {
        String value = getOptionValue(commandName, option);
        
        List keys = new ArrayList();
        if (commandName != null) {
            keys.add(commandName + '.' + option.getLongName());
        }
        keys.add(option.getLongName());
        if (option.getShortName() != null) {
            keys.add(option.getShortName());
        }

        for (Iterator anyKeys = keys.iterator(); anyKeys.hasNext();) {
            String anyKey = (String) anyKeys.next();
            String description = lookupBundleWithReplacements(optionsBundle, anyKey, withReplacement(VALUE_PLACEHOLDER, value));
            if (description != null) {
                return description;
            }
        }
        
        throw TranslatorException.createFormatted("No description found for option '%s'.", option.getLongName());
    }
    
    /**
     * A missing or blank '<section>.header' gives an empty string, never null.
     */
    public String getSectionHeader(String sectionName) {
        String valueKey = lookupBundle(configBundle, sectionName + HEADER_SUFFIX);
        return valueKey == null ? "" : valueKey;
    }
    
    /**
     * The text itself is stored under the bare section name. Its ${sectionId} is filled from
     * '<section>.section.id', and a missing text gives an empty string.
     */
    public String getSectionText(String sectionName) {
        String sectionId = getSectionId(sectionName);
        String description = lookupBundleWithReplacements(configBundle, sectionName, withReplacement(SECTION_ID_PLACEHOLDER, sectionId));
        return description == null ? "" : description;
    }
    
    public String getSectionId(String sectionName) {
        return lookupBundle(configBundle, sectionName + SECTION_ID_SUFFIX);
    }
    
    /**
     * Setting descriptions live under '<group name>.<key>' in the config bundle, with the group's
     * section id substituted as in getSectionText.
     */
    public String getDescription(SettingKey key) {
        String sectionId = getSectionId(key.getGroup().getName());
        String description = lookupBundleWithReplacements(configBundle, key.getGroup().getName() + '.' + key.getKey(), withReplacement(SECTION_ID_PLACEHOLDER, sectionId));
        return description == null ? "" : description;
    }
    
    private static String lookupBundle(ResourceBundle bundle, String key) {
        return lookupBundleWithReplacements(bundle, key, NO_REPLACEMENTS);
    }

    /**
     * Every failure yields null: a missing key is logged as info, and any other exception is
     * logged as an error.
     */
    private static String lookupBundleWithReplacements(ResourceBundle bundle, String key, Map replacements) {
        try {
            String value = bundle.getString(key);
            return applyReplacements(value, replacements);
        } catch (MissingResourceException e) {
            ErrorLog.getInstance().logInfo(e.getMessage());
        } catch (Exception e) {
            ErrorLog.getInstance().logException(e);
        }
        return null;
    }
    
    /**
     * Blank text counts as missing. Each pattern is applied to the result of the previous one, in
     * the map's iteration order.
     */
    private static String applyReplacements(String value, Map replacements) {
        if (value == null) {
            return null;
        }
        
        if (value.trim().length() == 0) {
            return null;
        }

        String result = value;
        
        for (Iterator entries = replacements.entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry) entries.next();
            result = result.replaceAll((String) entry.getKey(), (String) entry.getValue());
        }
        
        return result;
    }
    
}
