/*
 * Checked exception that HardwareHash throws when the native call returns no hash.
 */
package util;

/**
 * ActivationManager に入るユーザがプログラムに進めない
 * 場合のException
 */
public class HardwareException extends Exception{
  public HardwareException(){
    super();
  }
  public HardwareException(String str){
    super(str);
  }
}
