/*
 * Checked exception carrying a message, declared by the native DV calls in DVControl.
 */
package util;

public class DVException extends Exception{
	public DVException(String msg){
		super(msg);
	}
}
