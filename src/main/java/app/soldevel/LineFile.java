/*
 * Holds the lines of a text file in memory. open reads any existing file, callers add lines or
 * file paths to the list, and save rewrites the whole file from that list. A missing file loads as
 * an empty list.
 */
package app.soldevel;

import app.errors.RepoException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LineFile
{
	private final List lines;
	private final File file;

	public static LineFile open(File file)
			throws RepoException
	{
		LineFile lf = new LineFile(file);
		lf.load();
		return lf;
	}

	private LineFile(File file)
	{
		this.file = file;
		this.lines = new ArrayList();
	}

	public List getLines()
	{
		return lines;
	}

	public void addFile(File file)
	{
		// Stored with '/' separators on every platform, so a Windows path such as C:\a\b becomes
		// C:/a/b.
		String line = file.getAbsolutePath().replace(File.separatorChar, '/');
		lines.add(line);
	}

	public void addLine(String line)
	{
		lines.add(line);
	}

	public void save()
			throws RepoException
	{
		// Nothing to write and no file on disk, so no empty file or parent directory is created.
		if (!file.exists() && lines.size() == 0) {
			return;
		}

		IoUtils.ensureDirectory(file.getParentFile());
		OutputStream out = null;
		PrintWriter pw = null;

		try {
			out = IoUtils.openForWriting(file, false);
			pw = new PrintWriter(out);

			for (Iterator it = lines.iterator(); it.hasNext(); ) {
				String line = (String) it.next();
				pw.print(line);
				// Writes '\n' explicitly instead of println, so the line ending does not depend on
				// the platform.
				pw.print('\n');
			}
		}
		finally {
			IoUtils.closeQuietly(pw);
			IoUtils.closeQuietly(out);
		}
	}

	private void load()
			throws RepoException
	{
		if (!file.exists()) {
			return;
		}

		InputStream in = null;
		BufferedReader rd = null;
		InputStreamReader isr = null;

		try {
			in = IoUtils.openForReading(file);
			isr = new InputStreamReader(in);
			// No charset is given to the InputStreamReader, so the platform default encoding is
			// used.
			rd = new BufferedReader(isr);
			String line;

			while ((line = rd.readLine()) != null) {
				lines.add(line);
			}
		}
		catch (IOException e) {
			throw RepoException.wrap(e);
		}
		finally {
			// Closed from the outermost wrapper inward.
			IoUtils.closeQuietly(rd);
			IoUtils.closeQuietly(isr);
			IoUtils.closeQuietly((Closeable) in);
		}
	}
}
