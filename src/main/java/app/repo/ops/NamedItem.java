package app.repo.ops;

/**
 * Holds a name fixed at construction; the constructor accepts null without checking.
 */
public abstract class NamedItem
{
  private final String name;

  protected NamedItem(String name)
  {
    this.name = name;
  } // method init

  public String getName()
  {
    return (this.name);
  } // method getName
} // class NamedItem
