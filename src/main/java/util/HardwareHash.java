/*
 * Static wrapper over two native hash functions in the same library DVControl loads. One is keyed
 * by the product ID alone and one also takes an integer. Each public method turns a null native
 * result into a HardwareException, so callers get a non-null string or an exception.
 */
package util;

public class HardwareHash{
	static{
		System.loadLibrary("util");
	}

  private native static String _getHardwareHash(String productID);
  
  /**
   * ハードウェアハッシュ値を取得する。
   * @return ハードウェアハッシュ値
   */
  public static String getHardwareHash(String productID) throws HardwareException{
    String ret = _getHardwareHash(productID);
    if (ret == null) {
      throw new HardwareException();
    }
    return ret;
  }

  /**
   * The rand argument is passed through unchanged to the native call.
   */
  private native static String _getTrialHardwareHash(String productID, int rand);
  
  /**
   * インストールキーとは別の体験版用のハードウェアハッシュ値を取得する。
   * @return ハードウェアハッシュ値
   */
  public static String getTrialHardwareHash(String productID, int rand) throws HardwareException{
    String ret = _getTrialHardwareHash(productID, rand);
    if (ret == null) {
      throw new HardwareException();
    }
    return ret;
  }
}
