/*
 * Checks how ConfigLoadUtil reads settings from a properties bundle set in code. An explicit value
 * wins over the file, and typed getters parse the file's text. A missing key gives null, or false
 * for a boolean. Values tagged "{Crypto.<id>}" are decrypted by a ConfigCryptor, which can be set
 * directly or named by class in the properties. The bundle and the decryptor are static, so both
 * are reset after every test.
 */
package com.taldenex.pangu.dev.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldenex.pangu.dev.sdk.api.callback.ConfigCryptor;
import com.taldenex.pangu.dev.sdk.exception.DecryptFailedException;

import java.io.IOException;
import java.io.StringReader;
import java.util.PropertyResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigLoadUtilTest {
    /**
     * Reverses the cipher text; "bad" cannot be decrypted.
     */
    public static class ReverseCryptor implements ConfigCryptor {
        @Override
        public String decrypt(String cipherId, String cipherText) throws DecryptFailedException {
            if ("bad".equals(cipherText)) {
                throw new DecryptFailedException("cannot decrypt");
            }
            // Puts the cipher id before the reversed text, so a result shows both parts, e.g.
            // "rev" and "terces" give "rev:secret".
            return cipherId + ":" + new StringBuilder(cipherText).reverse();
        }
    }

    /**
     * Reads text in .properties form. The IOException is rethrown unchecked, so callers here and
     * in ConfigEnvTest need no throws clause.
     */
    static void useProperties(String properties) {
        try {
            ConfigLoadUtil.setBundle(new PropertyResourceBundle(new StringReader(properties)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void reset() {
        ConfigLoadUtil.setBundle(null);
        ConfigLoadUtil.setConfigDecryptor(null);
    }

    @Test
    void explicitValueThenPropertiesFile() {
        useProperties("sdk.iam.url=http://iam.from.file\nsdk.iam.disabled=true\nsdk.memory.bulk.token.size=12");
        assertEquals("http://explicit", ConfigLoadUtil.getStringConf("http://explicit", "sdk.iam.url"));
        assertEquals("http://iam.from.file", ConfigLoadUtil.getStringConf(null, "sdk.iam.url"));
        assertEquals(true, ConfigLoadUtil.getBooleanConf(null, "sdk.iam.disabled"));
        assertEquals(12, ConfigLoadUtil.getIntConf(null, "sdk.memory.bulk.token.size"));
        assertNull(ConfigLoadUtil.getStringConf(null, "sdk.iam.user"));
        // A boolean key absent from the file reads as false.
        assertEquals(false, ConfigLoadUtil.getBooleanConf(null, "sdk.proxy.enabled"));
        assertFalse(ConfigLoadUtil.propEmpty("sdk.iam.url"));
    }

    @Test
    void encryptedValuesAreDecryptedOrReadAsUnset() {
        // The three tagged values are one that decrypts, one the cryptor rejects, and one with no
        // closing brace.
        useProperties("sdk.iam.password={Crypto.rev}terces\nsdk.iam.sk={Crypto.rev}bad\nsdk.iam.ak={Crypto.rev");
        // no decryptor yet: the tagged text never shows
        assertNull(ConfigLoadUtil.getStringConf(null, "sdk.iam.password"));

        ConfigLoadUtil.setConfigDecryptor(new ReverseCryptor());
        assertEquals("rev:secret", ConfigLoadUtil.getStringConf(null, "sdk.iam.password"));
        // The DecryptFailedException does not escape: the value reads as unset.
        assertNull(ConfigLoadUtil.getStringConf(null, "sdk.iam.sk"));
        // A tag with no closing brace also reads as null.
        assertNull(ConfigLoadUtil.getStringConf(null, "sdk.iam.ak"));
    }

    @Test
    void decryptorIsLoadedByClassNameFromTheProperties() {
        // No decryptor is set in code. The class named by sdk.crypto.implementation.path decrypts
        // the tagged value, so id "k" and "dcba" give "k:abcd".
        useProperties("sdk.crypto.implementation.path=" + ReverseCryptor.class.getName()
            + "\nsdk.proxy.password={Crypto.k}dcba");
        assertEquals("k:abcd", ConfigLoadUtil.getStringConf(null, "sdk.proxy.password"));
    }
}
