/*
 * Opens a help target by passing a launcher command, the target and Environment.LORVOVIK_HOME to
 * CallExternal, then starting it. The target is a web address by default, or LORVOVIK_HOME +
 * "/help/" + page name when a name is given (for example "a.htm" gives LORVOVIK_HOME/help/a.htm),
 * and setURL can replace it before show.
 */
package util;

import java.awt.Component;

import lorvovik.Environment;

public class HelpExplore
{
  public static String defIexplore = "rundll32 url.dll,FileProtocolHandler";

  private static final String defHtmDir = "/help/";

  public static String iexplore;

  protected String htmDir = "http://www.vendor.example/";

  protected static String top;

  protected String htmName;
  protected Component parentComponent;

  public HelpExplore(Component parent)
  {
    parentComponent = parent;
  }

  public HelpExplore(Component parent, String htm)
  {
    htmName = htm;
    htmDir = defHtmDir + htmName;
    htmDir = Environment.LORVOVIK_HOME + htmDir;
    parentComponent = parent;
  }

  public void setURL(String url)
  {
    htmDir = url;
  }

  public void show()
  {
    // A command stored in the static iexplore takes precedence; while it is null the defIexplore
    // rundll32 handler string is used.
    CallExternal helpThread = new CallExternal(iexplore != null ? iexplore : defIexplore, htmDir, Environment.LORVOVIK_HOME);
    Thread.yield();
    helpThread.start();
  }

}
