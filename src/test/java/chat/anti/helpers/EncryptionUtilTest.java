/*
 * Checks that KUtilsKt.encryptText marks its output with a prefix and hides the plain text, and
 * that decryptIfEncrypted gives back the text only when it is given the dialogue id used to
 * encrypt.
 */
package chat.anti.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {

    @Test
    public void secretChatTextDecryptsOnlyWithItsDialoguesKey() {
        String text = "meet me at 8, bring the keys";
        String encrypted = KUtilsKt.encryptText(text, "dialogueA01");

        assertTrue(encrypted.startsWith("[sEcr3T]"));
        assertTrue(!encrypted.contains("meet me"));
        assertEquals(text, KUtilsKt.decryptIfEncrypted(encrypted, "dialogueA01"));
        assertNotEquals(text, KUtilsKt.decryptIfEncrypted(encrypted, "dialogueB02"));
    }
}
