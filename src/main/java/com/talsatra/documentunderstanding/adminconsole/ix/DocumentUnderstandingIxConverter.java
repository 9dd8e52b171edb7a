/*
 * Turns the administered OCR properties into a GoogleConfiguration by reading eight property
 * values. Only the private key is decrypted through the encryption service; the other seven values
 * are passed through unchanged.
 */
package com.talsatra.documentunderstanding.adminconsole.ix;

import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.DocumentExtractionOcrProperties;

public class DocumentUnderstandingIxConverter {
    private final DocumentExtractionEncryptionService encryptionService;

    public DocumentUnderstandingIxConverter(DocumentExtractionEncryptionService encryptionService) {
        this.encryptionService = encryptionService;
    }

    /**
     * The other property values are read without null checks, so a null value reaches
     * GoogleConfiguration as null.
     */
    public GoogleConfiguration convertProperties(DocumentExtractionOcrProperties properties) {
        // The private key value may be unset.
        String decryptedPk = properties.getPrivateKey().getValue() == null
            ? ""
            : encryptionService.decrypt(properties.getPrivateKey().getValue().toTypedValue());
        // Arguments are positional. Project id, key id, decrypted key, client email, client id,
        // source bucket, destination bucket and region must follow the constructor's parameter
        // order, because a swap of two same-typed values would still compile.
        return new GoogleConfiguration(
            properties.getProjectId().getValue(),
            properties.getPrivateKeyId().getValue(),
            decryptedPk,
            properties.getClientEmail().getValue(),
            properties.getClientId().getValue(),
            properties.getSourceBucket().getValue(),
            properties.getDestinationBucket().getValue(),
            properties.getComputeRegion().getValue()
        );
    }
}
