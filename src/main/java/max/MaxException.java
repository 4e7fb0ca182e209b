/*
 * A checked exception with an optional message and no fields of its own.
 */
package max;

//	MaxException Class
public class MaxException extends Exception {
	public MaxException() {
	}

	public MaxException(String msg) {
		super(msg);
	}
}
