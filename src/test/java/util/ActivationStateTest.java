/*
 * Drives the licence wizard end to end from the test thread while the wizard runs on its own
 * thread. setUp builds the dialog on the event thread, wraps it in ActivationState and starts
 * activate() on a second thread, whose answer lands in result. The tests then steer it step by
 * step: waitShowing polls for a panel, press waits until the wizard thread is polling for a button
 * and clicks it, and closeMessage waits until that thread is inside a modal message box and
 * answers it. Each step must match what the wizard is waiting for at that moment, otherwise the
 * TIMEOUT assertion in the waiting helper fails.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lorvovik.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the licence wizard (LoginDialog) through ActivationState as LorvovikLogin does, pressing its
 * buttons, and sees each refusal: a bad product ID, every install key, every trial key, and cancel.
 */
public class ActivationStateTest {

	/**
	 * Milliseconds; it bounds every polling loop here and the final join of the wizard thread.
	 */
	private static final long TIMEOUT = 10000;

	private LoginDialog dialog;
	private ActivationState state;
	private Thread thread;
	/**
	 * Stays null until activate() returns; written by the wizard thread and read only after join,
	 * which makes the write visible to the test thread.
	 */
	private Boolean result;

	@Before
	public void setUp() throws Exception {
		// Texts must be loaded before the dialog is built, and the tests compare shown messages
		// with these same strings.
		Resources.setTextResource(Environment.lang);
		// invokeAndWait both keeps Swing construction on the event thread and guarantees dialog is
		// assigned before ActivationState receives it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog = new LoginDialog();
				dialog.setSize(500, 300);
			}
		});
		state = new ActivationState(dialog);
		result = null;
		// activate() blocks until the wizard finishes, so it runs off the test thread, which stays
		// free to press buttons.
		thread = new Thread() {
			public void run() {
				result = Boolean.valueOf(state.activate());
			}
		};
		thread.start();
	}

	@After
	public void tearDown() throws Exception {
		// The wizard thread may still be waiting if a test failed before cancelAndExit.
		thread.interrupt();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.dispose();
			}
		});
	}

	@Test
	public void registrationRefusesBadProductIDAndEveryInstallKey() throws Exception {
		// select panel: product registration is the default choice
		waitShowing(SelectAuthorizePanel.class);
		press(LoginDialog.OKButton.class);

		UserInfoPanel info = (UserInfoPanel) waitShowing(UserInfoPanel.class);
		// The '?' is neither a letter nor a digit, so this 8-character ID fails the product ID
		// form check and an error box appears.
		type(info, "Test User", "AB12?D34");
		press(LoginDialog.OKButton.class);
		assertEquals(Resources.t.getString("err_prodid"), closeMessage(JOptionPane.OK_OPTION));

		// Eight letters and digits pass the check, so the wizard moves on to the hardware hash
		// panel.
		type(info, "Test User", "AB12CD34");
		press(LoginDialog.OKButton.class);
		waitShowing(HardwareHashPanel.class);
		// Recomputed from the same product ID and this machine's name, so it equals the hash the
		// wizard displays.
		String hash = new ActivationManager().getHardwareHash("AB12CD34");
		assertEquals(20, hash.length());
		// The panel shows the 20 characters as four groups of 5 joined by " - ", e.g. ABCDE -
		// FGHIJ - KLMNO - PQRST.
		assertNotNull("the hardware hash is shown", findLabel(dialog, hash.substring(0, 5) + " - "
				+ hash.substring(5, 10) + " - " + hash.substring(10, 15) + " - " + hash.substring(15)));
		press(LoginDialog.OKButton.class);

		InstallKeyPanel key = (InstallKeyPanel) waitShowing(InstallKeyPanel.class);
		// Right shape (4 blocks of 5) but not a key that is accepted.
		typeKey(key, "ABCDE-12345-FGHIJ-67890");
		press(LoginDialog.OKButton.class);
		assertEquals(Resources.t.getString("err_key"), closeMessage(JOptionPane.OK_OPTION));
		// Typing back the displayed hardware hash draws its own distinct refusal.
		typeKey(key, hash);
		press(LoginDialog.OKButton.class);
		assertEquals(Resources.t.getString("err_same_hardware"), closeMessage(JOptionPane.OK_OPTION));

		cancelAndExit();
		assertFalse(new LorvovikLogin().verifyInstallKey());
	}

	@Test
	public void trialRefusesEveryTrialKey() throws Exception {
		SelectAuthorizePanel select = (SelectAuthorizePanel) waitShowing(SelectAuthorizePanel.class);
		// The trial choice is switched on with a real click on the event thread before OK, since
		// registration is the default.
		final SelectAuthorizePanel.TrialButton trial = (SelectAuthorizePanel.TrialButton) find(select,
				SelectAuthorizePanel.TrialButton.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				trial.doClick();
			}
		});
		press(LoginDialog.OKButton.class);

		UserInfoPanel info = (UserInfoPanel) waitShowing(UserInfoPanel.class);
		type(info, "Test User", "ZX98YW76");
		press(LoginDialog.OKButton.class);
		waitShowing(HardwareHashPanel.class);
		// getTrialHardwareHash throws if no random number has been stored in this JVM; it mixes
		// that number in, so it differs from the registration hash for the same ID.
		String trialHash = new ActivationManager().getTrialHardwareHash("ZX98YW76");
		assertFalse(trialHash.equals(new ActivationManager().getHardwareHash("ZX98YW76")));
		press(LoginDialog.OKButton.class);

		InstallKeyPanel key = (InstallKeyPanel) waitShowing(InstallKeyPanel.class);
		typeKey(key, "QWERT-YUIOP-ASDFG-HJKLZ");
		press(LoginDialog.OKButton.class);
		assertEquals(Resources.t.getString("err_key"), closeMessage(JOptionPane.OK_OPTION));

		cancelAndExit();
		assertEquals(-1, new LorvovikLogin().verifyTrialKey());
	}

	// Cancel, answer "no" (the wizard stays), cancel again, answer "yes": activate() answers false
	private void cancelAndExit() throws Exception {
		press(LoginDialog.CancelButton.class);
		closeMessage(JOptionPane.NO_OPTION);
		// Answering NO keeps the wizard open, so activate() has not returned yet.
		assertTrue(thread.isAlive());
		press(LoginDialog.CancelButton.class);
		closeMessage(JOptionPane.YES_OPTION);
		// Bounded join: if activate() is still running, result stays null and the next assertion
		// fails.
		thread.join(TIMEOUT);
		assertEquals(Boolean.FALSE, result);
	}

	private void type(final UserInfoPanel info, final String user, final String productID) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				info.username_.setText(user);
				SeparateField f = (SeparateField) find(info, SeparateField.class);
				// Cleared first so a retried ID replaces the one typed earlier instead of joining
				// it.
				f.clear();
				f.setText(productID);
			}
		});
	}

	private void typeKey(final InstallKeyPanel panel, final String key) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SeparateField f = (SeparateField) find(panel, SeparateField.class);
				f.clear();
				f.setText(key);
			}
		});
	}

	// waits until the wizard's thread blocks in method top called (maybe indirectly) from method frame:
	// in LoginDialog.waitForPressingButton's sleep loop, or in a message box's modal loop
	private void waitForWizard(String top, String frame) throws Exception {
		// Scans the wizard thread's stack from the top: the target method found above frame means
		// blocked there. Example for press: [sleep, waitForPressingButton, ...] returns, while
		// reaching frame first means it is in frame but not yet blocked, so it polls again.
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			StackTraceElement[] st = thread.getStackTrace();
			boolean blocked = false;
			for (int i = 0; i < st.length; i++) {
				if (st[i].getMethodName().equals(top))
					blocked = true;
				else if (st[i].getMethodName().equals(frame)) {
					if (blocked)
						return;
					break;
				}
			}
			assertTrue("the wizard never reaches " + frame, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void press(final Class button) throws Exception {
		final Component[] b = new Component[1];
		// Ensures the click lands while the wizard is polling for a button, not while it is still
		// processing the previous step.
		waitForWizard("sleep", "waitForPressingButton");
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					b[0] = find(dialog, button);
				}
			});
			// A found button may still be disabled or hidden during a panel change, so it is
			// retried every 50 ms.
			if (b[0] != null && b[0].isEnabled() && b[0].isShowing())
				break;
			assertTrue(button.getName() + " never enabled", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((javax.swing.AbstractButton) b[0]).doClick();
			}
		});
	}

	private Component waitShowing(final Class panel) throws Exception {
		final Component[] c = new Component[1];
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					c[0] = find(dialog, panel);
				}
			});
			if (c[0] != null && c[0].isShowing())
				return c[0];
			assertTrue(panel.getName() + " never shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	// waits for the wizard's JOptionPane, answers it and returns its message
	private String closeMessage(final int answer) throws Exception {
		final JOptionPane[] pane = new JOptionPane[1];
		// A thread parked in wait under show is inside a modal dialog's loop.
		waitForWizard("wait", "show");
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length; i++) {
						// Every showing JDialog is searched; the option pane is the one built by
						// the message call.
						if (w[i] instanceof JDialog && w[i].isShowing())
							pane[0] = (JOptionPane) find((Container) w[i], JOptionPane.class);
					}
				}
			});
			if (pane[0] != null)
				break;
			assertTrue("no message shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Setting the value closes the option pane's dialog and becomes the return value
				// of the show call in the wizard thread.
				pane[0].setValue(Integer.valueOf(answer));
			}
		});
		// wait until it is gone, so the next look finds the next one
		while (SwingUtilities.getWindowAncestor(pane[0]) != null && SwingUtilities.getWindowAncestor(pane[0]).isShowing())
			Thread.sleep(20);
		return String.valueOf(pane[0].getMessage());
	}

	/**
	 * Depth first in component order; returns the first descendant of c (never c itself) that is
	 * an instance of type, or null.
	 */
	private static Component find(Container c, Class type) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]))
				return cs[i];
			if (cs[i] instanceof Container) {
				Component f = find((Container) cs[i], type);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * Same depth-first walk, but matching JLabels by exact text.
	 */
	private static JLabel findLabel(Container c, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel && text.equals(((JLabel) cs[i]).getText()))
				return (JLabel) cs[i];
			if (cs[i] instanceof Container) {
				JLabel f = findLabel((Container) cs[i], text);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
