/*
 * Checked exception that RegistryManager throws when a native registry call reports failure.
 */
package util;

public class RegistryException extends Exception {

	public RegistryException() {
	}

	public RegistryException(String message) {
		super(message);
	}

}
