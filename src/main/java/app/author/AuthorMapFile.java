/*
 * Loads and saves an AuthorMap as a text file with one mapping per line. Reading passes each line
 * through parseLine into an AuthorMapBuilder whose fallback is the helper given. Writing iterates
 * the map and prints each entry with formatLine, so a written file parses back into the same
 * entries. Lines the parser cannot read are dropped without any error.
 */
package app.author;

import app.soldevel.IoUtils;
import app.errors.RepoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

public class AuthorMapFile {
    private final File file;

    public static AuthorMap read(File file) throws RepoException
    {
        // With no helper, any name or identity missing from the file resolves to null.
        return read(file, null);
    }

    public static AuthorMap read(File file, LogOptions helper) throws RepoException
    {
        return (new AuthorMapFile(file)).read(helper);
    }

    public static void write(AuthorMap map, File file) throws RepoException
    {
        (new AuthorMapFile(file)).write(map);
    }

    public AuthorMapFile(File file)
    {
        this.file = file;
    }

    public AuthorMap read(LogOptions helper) throws RepoException
    {
        FileReader fr = null;
        BufferedReader reader = null;
        try
        {
            fr = new FileReader(file);
            reader = new BufferedReader(fr);
            return readEntries(reader, helper);
        } catch (IOException e) {
            // Any read error, including a missing file, reaches the caller as a RepoException.
            throw RepoException.wrap(e);
        } finally {
            IoUtils.closeQuietly(fr);
            IoUtils.closeQuietly(reader);
        }
    }

    public void write(AuthorMap map) throws RepoException
    {
        PrintWriter pw = null;
        try {
            // Opening the PrintWriter on the file replaces any existing contents before the first
            // entry is written.
            pw = new PrintWriter(file);
            writeEntries(pw, map);
        } catch (FileNotFoundException e) {
            throw RepoException.wrap(e);
        } finally {
            IoUtils.closeQuietly(pw);
        }
    }

    private static AuthorMap readEntries(BufferedReader reader, LogOptions helper) throws IOException
    {
        AuthorMapBuilder builder = new AuthorMapBuilder();
        builder.setFallback(helper);
        String line;
        while ((line = reader.readLine()) != null) 
            processLine(line, builder);
        return builder.build();
    }

    private static void writeEntries(PrintWriter out, AuthorMap map)
    {
        AuthorMapping entry;
        // Each entry is fetched in the loop body and written in the update clause, so it is
        // written right after it is read. An empty map produces an empty file.
        for (Iterator it = map.iterator(); it.hasNext(); writeEntry(out, entry))
            entry = (AuthorMapping)it.next();
    }

    private static void processLine(String line, AuthorMapBuilder builder)
    {
        parseLine(line, builder);
    }

    private static void writeEntry(PrintWriter out, AuthorMapping entry)
    {
        out.println(formatLine(entry.getName(), entry.getCanonicalName(), entry.getEmail()));
    }

    // Line format: name = canonical name <email>; lines starting with '#' or ';' are comments
    private static void parseLine(String line, AuthorMapBuilder builder)
    {
        // Example: "  bob = Bob Smith <e>  " is trimmed and split at the first '=' into the name
        // "bob" and the rest "Bob Smith <e>". The rest then yields the canonical name "Bob Smith"
        // and the email "e".
        String trimmed = line.trim();
        if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith(";"))
            return;
        int equal = trimmed.indexOf('=');
        if (equal == -1)
            return;
        String name = trimmed.substring(0, equal).trim();
        String rest = trimmed.substring(equal + "=".length()).trim();
        // A right side that does not end in '>', or that has no '<', is skipped without error.
        if (!rest.endsWith(">"))
            return;
        int leftT = rest.indexOf('<');
        if (leftT == -1)
        {
            return;
        } else
        {
            String cname = rest.substring(0, leftT).trim();
            // The email is the trimmed text between the first '<' and the final '>'. Both
            // delimiters are one character long.
            String cemail = rest.substring(leftT + "=".length(), rest.length() - ">".length()).trim();
            builder.addEntry(name, cname, cemail);
            return;
        }
    }

    private static String formatLine(String name, String cname, String cemail)
    {
        // Produces exactly the shape parseLine accepts, with single spaces around '=' and before
        // '<'.
        return name + " = " + cname + " <" + cemail + ">";
    }

}
