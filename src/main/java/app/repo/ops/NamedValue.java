/*
 * Holds one string value, fixed at construction and exposed through a getter.
 */
package app.repo.ops;

public class NamedValue
{
  private final String value;

  public NamedValue(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return this.value;
  }
}
