/*
 * Stand-in for util.ActivationManager, which drove the vendor's native licence library (util.dll:
 * HardwareHash, Misc) and kept the licence in the Windows registry (RegistryManager); neither can be had.
 * What it is asked to store (random number, user name, product ID, keys, dates) it keeps in memory for
 * the life of this JVM. The hardware hashes are computed from the product ID and this machine's name.
 * The vendor's key algorithm is unknown: every install key and every trial key is refused, so no key,
 * setting, date or start passes the licence check (util.ActivationState, util.LorvovikLogin).
 */
package util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class ActivationManager {
	// the "registry" of this process
	private static Integer randomNumber = null;
	private static String userName = null;
	private static String productID = null;
	private static String installKey = null;
	private static String trialKey = null;
	private static long prevExecDate = 0;

	/** length of a product ID, as UserInfoPanel takes it (one field of 8) */
	private static final int PRODUCT_ID_LENGTH = 8;
	/** length of a hash, as InstallKeyPanel takes a key (4 blocks of 5) */
	private static final int HASH_LENGTH = 20;
	private static final String HASH_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	public ActivationManager() {
	}

	/** The DirectX check: there is no DirectX here; accepted. */
	public boolean correctDXVersion() {
		return true;
	}

	public boolean existRandomNumber() {
		return randomNumber != null;
	}

	public void storeRandomNumber() throws RegistryException {
		randomNumber = new Integer(new Random().nextInt());
	}

	public boolean existInstallKey() {
		return installKey != null;
	}

	public boolean existTrialKey() {
		return trialKey != null;
	}

	/** Stored install key against this machine: refused. */
	public boolean compare() {
		return false;
	}

	/** Stored trial key: refused (expired). */
	public int compareTrial() {
		return -1;
	}

	public void storePrevExecDate() throws RegistryException {
		prevExecDate = System.currentTimeMillis();
	}

	public void storePrevExecDateNew() throws RegistryException {
		prevExecDate = System.currentTimeMillis();
	}

	public String getHardwareHash(String productID) throws HardwareException {
		return hash(productID + "/" + machineName());
	}

	public String getTrialHardwareHash(String productID) throws RegistryException, HardwareException {
		if (randomNumber == null) {
			throw new RegistryException("no random number");
		}
		return hash(productID + "/" + machineName() + "/" + randomNumber);
	}

	/** An install key typed by the user: refused. */
	public boolean compare(String installKey) {
		return false;
	}

	/** A trial key typed by the user: refused. */
	public int compareTrial(String trialKey) {
		return -1;
	}

	public void storeInstallKeyToRegistry(String key) throws RegistryException {
		installKey = key;
	}

	public void storeTrialKeyToRegistry(String key) throws RegistryException {
		trialKey = key;
	}

	public boolean existUserInfo() {
		return userName != null && productID != null;
	}

	public String loadUserNameFromRegistry() throws RegistryException {
		if (userName == null) {
			throw new RegistryException("no user name");
		}
		return userName;
	}

	public String loadProductIDFromRegistry() throws RegistryException {
		if (productID == null) {
			throw new RegistryException("no product ID");
		}
		return productID;
	}

	/** The product ID's form: 8 letters or digits. */
	public boolean checkProductID(String id) {
		if (id == null || id.length() != PRODUCT_ID_LENGTH) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
				return false;
			}
		}
		return true;
	}

	public void storeUserInfoToRegistry(String user, String id) throws RegistryException {
		userName = user;
		productID = id;
	}

	private static String machineName() throws HardwareException {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new HardwareException(e.getMessage());
		}
	}

	// MD5 of the text, written as 20 characters of 5 bits each
	private static String hash(String text) throws HardwareException {
		byte[] d;
		try {
			d = MessageDigest.getInstance("MD5").digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new HardwareException(e.getMessage());
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < HASH_LENGTH; i++) {
			int bit = i * 5;
			int v = ((d[bit / 8] & 0xff) << 8 | (d[bit / 8 + 1] & 0xff)) >> (11 - bit % 8);
			sb.append(HASH_CHARS.charAt(v & 0x1f));
		}
		return sb.toString();
	}
}
