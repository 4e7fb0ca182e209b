/*
 * Entry point and helper that run product activation and key checks. login wraps
 * ActivationState.activate in a LoginDialog, turns any failure into the err_unknown message and
 * false, and always disposes the dialog. The other methods query a fresh ActivationManager on each
 * call.
 */
package util;

import lorvovik.Environment;

/**
 * Login class.
 *
 */
public final class LorvovikLogin
{
  /**
   * activate.
   */
  public boolean login()
  {
    boolean ret = false;
    LoginDialog dialog = new LoginDialog();
    dialog.setSize(500, 300);
    ActivationState as = null;
    // The outer try catches any Throwable, including one thrown by showMessage, so login returns
    // normally after the finally block disposes the dialog.
    try{
      try {
        as = new ActivationState(dialog);
        ret = as.activate();
      } catch (UnsatisfiedLinkError e) {
        dialog.showMessage(Resources.t.getString("err_unknown"));
        ret = false;
      } catch (Error e) {
        dialog.showMessage(Resources.t.getString("err_unknown"));
        ret = false;
      } catch (Exception e) {
        dialog.showMessage(Resources.t.getString("err_unknown"));
        ret = false;
      }
    }catch(Throwable e){
    }finally{
      if(dialog != null) dialog.dispose();
      as = null;
    }
    return ret;
  }

  public static void main(String[] args)
  {
    // The text language must be set before LoginDialog reads Resources.t; the process exits with
    // status 0 whatever login returns.
    Resources.setTextResource(Environment.lang);
    // activate
    new LorvovikLogin().login();
    System.exit(0);
  }

  public String getProductID()
    throws RegistryException
  {
    ActivationManager am = new ActivationManager();
    return am.loadProductIDFromRegistry();
  }

  public boolean verifyInstallKey()
  {
    ActivationManager am = new ActivationManager();
    // Returns false when no install key exists, otherwise the result of compare.
    if (am.existInstallKey()) {
      return am.compare();
    }
    return false;
  }

  /**
   * Returns -1 when no trial key exists, otherwise whatever compareTrial reports.
   */
  public int verifyTrialKey()
  {
    ActivationManager am = new ActivationManager();
    if (am.existTrialKey()) {
      return am.compareTrial();
    }
    return -1;
  }

  public String getLogmsg()
  {
    return "I don't know what happened. Last state:";
  }
}
