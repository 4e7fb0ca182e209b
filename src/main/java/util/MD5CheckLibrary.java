/*
 * Builds an MD5 MessageDigestChecksum with a fixed expected value when constructed. If the
 * platform has no MD5 algorithm, it shows an error dialog titled with code 102 and exits with
 * status 1.
 */
package util;

import digest.MessageDigestChecksum;

import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;

public class MD5CheckLibrary {
    
    public MD5CheckLibrary() {
        try {
            MessageDigestChecksum mdc
                    = new MessageDigestChecksum("MD5", "70f920e2f12e977a2a31631a4123af99");
        } catch(NoSuchAlgorithmException e) {
            JOptionPane.showMessageDialog(null, Resources.t.getString("err_prog_error"), (new StringBuffer(String.valueOf(Resources.t.getString("error")))).append(" 102").toString(), JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
}
