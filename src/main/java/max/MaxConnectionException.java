/*
 * Connection failure signal whose detail text lives in its own value field.
 */
package max;

//	MaxConnectionException Class
public class MaxConnectionException extends MaxException {
	String value;

	public MaxConnectionException() {
	}

	public MaxConnectionException(String v) {
		value = v;
	}

	/**
	 * Prefixes value; the no-argument form leaves value null, so the text ends in "null".
	 */
	public String toString() {
		return new StringBuffer("MaxConnectionException ").append(value)
				.toString();
	}
}
