/*
 * Manages stored login credentials, keeping each password encrypted at rest through the encryption
 * service and the persistence layer. Saving encrypts the plain password before it reaches the
 * database, and the single-item lookups decrypt it on the way out. Every encrypt and decrypt call
 * takes the same passphrase from the parameter store, which is generated and saved on the first
 * call that needs it. Missing rows come back as null rather than raising an error.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.dto.CredentialDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EICredential;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class CredentialService extends AbstractService{

    private final DatabaseService databaseService;
    private final ParameterService parameterService;
    private final EncryptionService encryptionService;

    public CredentialService(DatabaseService databaseService, ParameterService parameterService, EncryptionService encryptionService) {
        this.databaseService = databaseService;
        this.parameterService = parameterService;
        this.encryptionService = encryptionService;
    }

    /**
     * Returns the shared passphrase, creating it lazily: when the stored parameter is null or
     * empty, 32 random letters and digits are drawn from SecureRandom and saved, so later calls
     * and other services read the same value back.
     */
    private String passPhrase(){
        String passPhrase = parameterService.getParameterValue(ParameterEnum.CREDENTIAL_PASSPHRASE);
        if (StringUtils.isEmpty(passPhrase)){
            passPhrase = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
            parameterService.saveParameter(ParameterEnum.CREDENTIAL_PASSPHRASE, passPhrase);
        }
        return passPhrase;
    }

    public CredentialDto saveCredential(String id, String name, String username, String password) {
        String passPhrase = passPhrase();
        // The plain password is replaced by its encrypted form before persisting, so the database
        // never receives the plain text.
        password = encryptionService.encrypt(passPhrase, password);
        // An empty or null id means create a new row, while a non-numeric id such as "abc" makes
        // parseInt throw NumberFormatException before anything is written.
        Integer credentialId = StringUtils.isEmpty(id) ? null : Integer.parseInt(id);
        EICredential credential = databaseService.saveCredential(credentialId, name, username, password);
        return new CredentialDto(credential.getCredentialName(), credential.getUsername(), password);
    }

    public void deleteCredentialById(Integer id) {
        databaseService.deleteCredentialById(id);
    }

    public CredentialDto getCredentialById(Integer id) {
        EICredential credential = databaseService.getCredentialById(id);
        if (null == credential){
            return null;
        }
        String passPhrase = passPhrase();
        // Only this lookup copies the entity ID into the DTO; the name and username lookups build
        // the DTO without it.
        return new CredentialDto(credential.getID(), credential.getCredentialName(), credential.getUsername(), encryptionService.decrypt(passPhrase, credential.getPassword()));
    }

    public CredentialDto getCredentialByName(String name) {
        EICredential credential = databaseService.getCredentialByName(name);
        if (null == credential){
            return null;
        }
        String passPhrase = passPhrase();
        return new CredentialDto(credential.getCredentialName(), credential.getUsername(), encryptionService.decrypt(passPhrase, credential.getPassword()));
    }

    public CredentialDto getCredentialByUsername(String username) {
        EICredential credential = databaseService.getCredentialByUsername(username);
        if (null == credential){
            return null;
        }
        String passPhrase = passPhrase();
        return new CredentialDto(credential.getCredentialName(), credential.getUsername(), encryptionService.decrypt(passPhrase, credential.getPassword()));
    }

    public List<CredentialDto> getAllCredentials() {
        // Entities are mapped straight through the DTO constructor, with no passphrase fetched and
        // no decrypt call made here.
        return Arrays.stream(databaseService.getAllCredentials()).map(CredentialDto::new).collect(Collectors.toList());
    }
}
