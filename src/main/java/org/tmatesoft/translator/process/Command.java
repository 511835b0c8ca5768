/*
 * Holds one command-line command's name, visibility flag and option list, and renders its help
 * text. Every piece of prose (preview, description, argument placeholder, option values) is looked
 * up in the ConfigFormatter singleton by the command name, so the name is the key that ties them
 * together. appendSummary produces one aligned line, while appendHelp writes info, usage,
 * description and the option list in that order. Only options whose isRequired returns true appear
 * in usage and in the option list, whereas toString lists all of them.
 */
package org.tmatesoft.translator.process;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigFormatter;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class Command {
    /**
     * Column at which the info text starts in a summary line. A name must leave at least three
     * spaces of padding, so at most 10 characters fit.
     */
    private static final int NAME_WIDTH = 13;

    private final String name;
    private final boolean visible;
    private final List options;

    /**
     * The options field takes the builder's list reference itself, so any later change to that
     * list is seen here too.
     */
    Command(OptionBuilder builder) {
        name = builder.getName();
        visible = builder.isEnabled();
        options = builder.options;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getInfo() throws CommandException {
        return ConfigFormatter.getInstance().getCommandPreview(getName());
    }

    public String getHelp() throws TranslatorException {
        return ConfigFormatter.getInstance().getCommandDescription(getName());
    }

    public String getArgs() {
        return ConfigFormatter.getInstance().getCommandValue(getName());
    }

    public boolean hasVarArgs() {
        return ConfigFormatter.getInstance().isValueMissing(getName());
    }

    public List getOptions() {
        return options;
    }

    /**
     * A null name appends nothing. Example: "install" (7 chars) gets 13 - 7 = 6 spaces, so the
     * info starts at column 13. An 11-character name would leave only 2 spaces and throws instead.
     */
    public StringBuilder appendSummary(StringBuilder builder) throws CommandException {
        final String commandName = getName();

        if (commandName == null) {
            return builder;
        }

        builder.append(commandName);

        final int extraSpaces = NAME_WIDTH - commandName.length();

        if (extraSpaces <= 2) {
            throw CommandException.create("Command name " + commandName + " is too long");
        }

        for (int i = 0; i < extraSpaces; i++) {
            builder.append(' ');
        }

        builder.append(getInfo());

        return builder;
    }

    public StringBuilder appendHelp(StringBuilder builder) throws TranslatorException {
        appendInfo(builder);

        builder.append("\n");

        appendUsage(builder);
        appendDescription(builder);
        appendOptions(builder);

        return builder;
    }

    private StringBuilder appendInfo(StringBuilder builder) throws CommandException {
            builder.append("info: ");
        builder.append(getInfo());

        return builder;
    }

    private void appendUsage(StringBuilder builder) {
        final String commandName = getName();
        if (commandName == null) {
            return;
        }
        builder.append("usage: ");
        builder.append(ProductInfo.getInstance().getScriptName());
        builder.append(' ');
        builder.append(commandName);

        // Each required option becomes a bracketed token, such as " [<prefixed name> <value>]".
        // The value part is added only for options that take an argument, and only when the
        // formatter supplies a non-null placeholder.
        for (Iterator iterator = getOptions().iterator(); iterator.hasNext(); ) {
            final Option option = (Option) iterator.next();
            if (option.isRequired()) {
                builder.append(" [");
                builder.append(option.getPrefixedName());

                if (option.hasArgument()) {
                    final String optionValue = ConfigFormatter.getInstance().getOptionValue(commandName, option);

                    if (optionValue != null) {
                        builder.append(" ");
                        builder.append(optionValue);
                    }
                }

                builder.append("]");
            }
        }

        final String args = getArgs();
        if (args != null) {
            builder.append(' ');
            builder.append(args);

            if (hasVarArgs()) {
                builder.append("...");
            }
        }
    }

    private void appendDescription(StringBuilder builder) throws TranslatorException {
        final String description = getHelp();
        // Trims the description and indents every line by two spaces, so "a\nb" becomes "  a\n
        // b".
        final String indentedDescription = "  " + description.trim().replaceAll("\n", "\n  ");

        builder.append("\n\n");
        builder.append(indentedDescription);
    }

    private boolean hasOptions() {
        for (Iterator iterator = getOptions().iterator(); iterator.hasNext(); ) {
            final Option option = (Option) iterator.next();
            if (option.isRequired()) {
                return true;
            }
        }

        return false;
    }

    private void appendOptions(StringBuilder builder) throws TranslatorException {
        builder.append("\n");

        if (!hasOptions()) {
            return;
        }

        final String commandName = getName();
        if (commandName == null) {
            return;
        }

        builder.append("\n");
        builder.append("Valid options:");

        final String prefix = "                            ";

        for (Iterator iterator = getOptions().iterator(); iterator.hasNext(); ) {
            final Option option = (Option) iterator.next();
            if (!option.isRequired()) {
                continue;
            }
            builder.append("\n\n");
            builder.append("  ");

            int optionUsageLength = builder.length();

            option.appendUsage(builder, commandName);

            optionUsageLength = builder.length() - optionUsageLength;

            // Pads so the " : " separator ends at column 28, the length of prefix. With 2 leading
            // spaces and a 10-character usage, 28 - 10 - 5 = 13 spaces give 2 + 10 + 13 + 3 = 28,
            // so continuation lines indented by prefix line up under the first. A usage of 23 or
            // more characters gets no padding.
            for (int i = 0; i < prefix.length() - optionUsageLength - 5; i++) {
                builder.append(" ");
            }

            builder.append(" : ");
            builder.append(option.getDescription(commandName).
                    trim().
                    replaceAll("\n", "\n" + prefix));
        }

        builder.append("\n");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        String commandName = getName();

        if (commandName == null) {
            commandName = "";
        }

        builder.append(commandName);

        for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
            final Option option = (Option) iterator.next();
            builder.append(' ');
            builder.append(option.getPrefixedName());
        }

        return builder.toString();
    }
}
