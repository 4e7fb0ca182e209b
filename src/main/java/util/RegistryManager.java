/*
 * Wraps native Windows registry calls behind one stored parent hive and sub-key path, and each
 * public method passes those two fields to its native counterpart. Native calls that return an int
 * signal success with 0, and any other value becomes a RegistryException; a null string from the
 * native read is handled the same way. The existence checks return the native result directly and
 * never throw. The setters retarget the instance, so later calls act on the new hive or path.
 */
package util;

public class RegistryManager {

	/**
	 * Predefined root-key handles of the Windows registry, passed as parentHKey.
	 */
	public static final int HKEY_CLASSES_ROOT = 0x80000000;
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;
	public static final int HKEY_USERS = 0x80000003;
	public static final int HKEY_PERFORMANCE_DATA = 0x80000004;
	public static final int HKEY_CURRENT_CONFIG = 0x80000005;
	public static final int HKEY_DYN_DATA = 0x80000006;

	private int parentHKey_;
	private String subKey_ = null;

	/**
	 * Private, so every instance is built with a hive and a sub-key.
	 */
	private RegistryManager() {
	}

	public RegistryManager(int parentHKey, String subKey) {
		parentHKey_ = parentHKey;
		subKey_ = subKey;
	}

	private native int createKey(int parentHKey, String subKey);	// Native method
	private native int createAllAccessibleKey(int parentHKey, String subKey);	// Native method
	private native String getStringValue(int parentHKey, String subKey, String entryName);
	private native int setStringValue(int parentHKey, String subKey, String entryName, String data);
	private native boolean existKey(int parentHKey, String subKey);
	private native boolean existValue(int parentHKey, String subKey, String entryName);
	private native int deleteValue(int parentHKey, String subKey, String entryName);

	public void createKey() throws RegistryException {
		int flag = createKey(parentHKey_, subKey_);
		if (flag != 0) {
			throw new RegistryException();
		}
	}

	public void createAllAccessibleKey() throws RegistryException {
		int flag = createAllAccessibleKey(parentHKey_, subKey_);
		if (flag != 0) {
			throw new RegistryException();
		}
	}

	public String getStringValue(String entryName) throws RegistryException {
		String retval = getStringValue(parentHKey_, subKey_, entryName);
		if (retval == null) {
			throw new RegistryException();
		}
		return retval;
	}

	public void setStringValue(String entryName, String data) throws RegistryException {
		int flag = setStringValue(parentHKey_, subKey_, entryName, data);
		if (flag != 0) {
			throw new RegistryException();
		}
	}

	public boolean existKey() {
		return existKey(parentHKey_, subKey_);
	}

	public boolean existValue(String entryName) {
		return existValue(parentHKey_, subKey_, entryName);
	}

	public void deleteValue(String entryName) throws RegistryException {
		int flag = deleteValue(parentHKey_, subKey_, entryName);
		if (flag != 0) {
			throw new RegistryException();
		}
	}

	public void setParentHKey(int parentHKey) {
		parentHKey_ = parentHKey;
	}

	public void setSubKey(String subKey) {
		subKey_ = subKey;
	}

}
