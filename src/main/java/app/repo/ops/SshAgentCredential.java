package app.repo.ops;

/**
 * An SSH credential given as a user name and password.
 */
public class SshAgentCredential extends NamedItem
{
  private final String password;

  public SshAgentCredential(String name, String password)
  {
    super(name);
    // The password is stored as given, and NamedItem keeps the name.
    this.password = password;
  } // method init

  public String getPassword()
  {
    return (this.password);
  } // method getPassword
} // class SshAgentCredential
