package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;

import junit.framework.TestCase;

/**
 * 文字列リソース kropstext: コードが読むキーがすべて引けること
 */
public class KropstextBundleTest extends TestCase {

    /** every key the code reads (kropstext-keys.txt) resolves for "jp" (falls back to the base bundle) and "en" */
    public void testEveryKeyResolves() throws Exception {
        String[] langs = {"jp", "en"};
        for (int l = 0; l < langs.length; l++) {
            Resources.setTextResource(langs[l]);
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    getClass().getResourceAsStream("kropstext-keys.txt"), "UTF-8"));
            int n = 0;
            String key;
            while ((key = r.readLine()) != null) {
                if (key.trim().length() == 0) continue;
                String text = Resources.t.getString(key.trim());
                // Texts are trimmed, so a text of only spaces counts as missing.
                assertTrue(langs[l] + " " + key, text.trim().length() > 0);
                n++;
            }
            r.close();
            // The list holds 200 keys. Adding or removing a key means changing this count.
            assertEquals(200, n);
        }
    }

    /** texts the code joins to a file name or number keep their space; the character menu needs distinct names */
    public void testJoinedTextsAndCharacterNames() {
        Resources.setTextResource("jp");
        // These texts are joined to a file name or number, and the leading or trailing space keeps
        // the parts apart.
        assertTrue(Resources.t.getString("err_file_exist").startsWith(" "));
        assertTrue(Resources.t.getString("msg_samefile1").endsWith(" "));
        assertTrue(Resources.t.getString("msg_samefile2").startsWith(" "));
        assertTrue(Resources.t.getString("msg_rest_trial2").startsWith(" "));

        String[] chars = {"char_human_male", "char_human_finemale", "char_human_middleagingfemale",
                "char_human_finefemale", "char_human_skelton", "char_human_girl", "char_human_kei"};
        HashSet names = new HashSet();
        for (int i = 0; i < chars.length; i++) names.add(Resources.t.getString(chars[i]));
        // A duplicate name would shrink the set below the number of keys.
        assertEquals(chars.length, names.size());
    }
}
