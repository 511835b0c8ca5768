/*
 * Describes one command-line option: its long and short names, whether it takes a value, and
 * whether it is required. It also renders the option's usage and help text. The value placeholder
 * and the description are looked up per locale from ConfigFormatter. formatHelp joins usage and
 * description with a tab and uses an empty description when the lookup throws.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.ConfigFormatter;
import org.tmatesoft.translator.util.TranslatorException;

public class Option {
  
  /**
   * Sentinel with empty names. OptionParser returns it for unrecognized options and skips it when
   * searching option lists.
   */
  public static final Option NONE = Option.create("", "", false);

  public static Option create(String longName, String shortName, boolean hasArgument) {
    // Options made with this three-argument form are always marked required.
    return Option.create(longName, shortName, hasArgument, true);
  }

  public static Option create(String longName, String shortName, boolean hasArgument, boolean required) {
    return new Option(longName, shortName, hasArgument, required);
  }

  private boolean hasArgument;
  private String shortName;
  private String longName;
  private boolean required;

  private Option(String longName, String shortName, boolean hasArgument, boolean required) {
    this.longName = longName;
    this.shortName = shortName;
    this.hasArgument = hasArgument;
    this.required = required;
  }


  public String formatHelp(String locale) {
    StringBuilder helpMessage = new StringBuilder();
    appendUsage(helpMessage, locale);
    helpMessage.append("\t");
    String description;
    try {
      description = getDescription(locale);
    } catch (TranslatorException e) {
      ErrorLog.getInstance().logException(e);
      description = "";
    }
    helpMessage.append(description);
    return helpMessage.toString();
  }


  public String formatUsage(String locale) {
    StringBuilder usageMessage = new StringBuilder();
    appendUsage(usageMessage, locale);
    return usageMessage.toString();
  }


  /**
   * The short name comes first, with the long name in brackets when both exist. Short "h" with
   * long "help" gives "-h [--help]", and a long name alone gives "--help". A non-null value
   * placeholder from ConfigFormatter is appended after a space.
   */
  public void appendUsage(StringBuilder w, String locale) {
    String value = ConfigFormatter.getInstance().getOptionValue(locale, this);
    if (getShortName() != null) {
      w.append("-");
      w.append(getShortName());
    }
    if (getLongName() != null) {
      if (getShortName() != null) {
        w.append(" [");
      }
      w.append("--");
      w.append(getLongName());
      if (getShortName() != null) {
        w.append("]");
      }
    }
    if (value != null) {
      w.append(' ');
      w.append(value);
    }
  }

  
  public String getDescription(String locale) throws TranslatorException {
    return ConfigFormatter.getInstance().getOptionDescription(locale, this);
  }


  public String getLongName() {
    return longName;
  }


  public String getShortName() {
    return shortName;
  }

  
  /**
   * Prefers the long form when it exists, so HELP gives "--help"; only an option without a long
   * name gives "-" plus its short name.
   */
  public String getPrefixedName() {
    return getLongName() != null ? "--" + getLongName() : "-" + getShortName();
  }

  
  public boolean hasArgument() {
    return hasArgument;
  }
  

  public boolean isRequired() {
    return required;
  }
  
}
