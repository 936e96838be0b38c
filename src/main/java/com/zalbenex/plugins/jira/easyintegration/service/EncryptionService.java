/*
 * Encrypts and decrypts text with Jasypt's BasicTextEncryptor under a passphrase the caller
 * supplies. A new encryptor is made on every call, so no key state is kept between calls.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

import org.jasypt.util.text.BasicTextEncryptor;

public class EncryptionService extends AbstractService {

    public EncryptionService() {

    }

    /**
     * Decryption needs the same passphrase that was used to encrypt; with a different one, Jasypt
     * throws instead of returning text.
     */
    public String decrypt(String passPhrase, String encryptedText) {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(passPhrase);
        return encryptor.decrypt(encryptedText);
    }

    public String encrypt(String passPhrase, String text) {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(passPhrase);
        return encryptor.encrypt(text);
    }
}
