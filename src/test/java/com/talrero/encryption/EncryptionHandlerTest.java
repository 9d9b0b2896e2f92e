/*
 * Checks that EncryptionHandler refuses to work until a key is saved in preferences, and that once
 * one is saved, encrypted text differs from the plain text and decrypts back to it.
 */
package com.talrero.encryption;

import android.content.Context;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EncryptionHandlerTest {
    @Test
    public void passwordComesBackWithTheSavedKeyAndNoKeyIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            new EncryptionHandler(context, "Harbor#2024");
            fail("encrypted without a key");
        } catch (EncryptionHandler.EncryptionException e) {
            assertEquals("Encryption key not configured. Please configure.", e.getMessage());
        }

        // With the key saved under ENCRYPTION_KEY, a handler built on plain text encrypts it, and
        // a new handler built on that result decrypts it.
        new PreferencesHandler(context).saveSharedPrefProperty(PreferencesHandler.ENCRYPTION_KEY, "Kx9vR2mQ7tLp4wZa");
        String encrypted = new EncryptionHandler(context, "Harbor#2024").getEncryptedString();
        assertNotEquals("Harbor#2024", encrypted);
        assertEquals("Harbor#2024", new EncryptionHandler(context, encrypted).getDecryptedString());
    }
}
