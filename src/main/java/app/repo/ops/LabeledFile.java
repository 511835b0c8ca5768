/*
 * Pairs a named value with a file and a label, both fixed at construction.
 */
package app.repo.ops;

import java.io.File;

public class LabeledFile extends NamedItem
{
  private final File file;
  private final String label;

  public LabeledFile(String value, File file, String label)
  {
    super(value);
    this.file = file;
    this.label = label;
  }

  public File getFile()
  {
    return this.file;
  }

  public String getLabel()
  {
    return this.label;
  }
}
