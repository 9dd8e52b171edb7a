// Stand-in for the host platform's admin-console group of document-extraction OCR (Google) properties;
// the private key is held encrypted.
package com.appiancorp.suite.cfg.adminconsole.administeredproperty;

import com.appiancorp.suiteapi.type.TypedValue;

public class DocumentExtractionOcrProperties {
  private final OcrProperty<String> projectId;
  private final OcrProperty<String> privateKeyId;
  private final OcrProperty<EncryptedValue> privateKey;
  private final OcrProperty<String> clientEmail;
  private final OcrProperty<String> clientId;
  private final OcrProperty<String> sourceBucket;
  private final OcrProperty<String> destinationBucket;
  private final OcrProperty<String> computeRegion;

  public DocumentExtractionOcrProperties(String projectId, String privateKeyId, EncryptedValue privateKey, String clientEmail,
      String clientId, String sourceBucket, String destinationBucket, String computeRegion) {
    this.projectId = new OcrProperty<>(projectId);
    this.privateKeyId = new OcrProperty<>(privateKeyId);
    this.privateKey = new OcrProperty<>(privateKey);
    this.clientEmail = new OcrProperty<>(clientEmail);
    this.clientId = new OcrProperty<>(clientId);
    this.sourceBucket = new OcrProperty<>(sourceBucket);
    this.destinationBucket = new OcrProperty<>(destinationBucket);
    this.computeRegion = new OcrProperty<>(computeRegion);
  }

  public OcrProperty<String> getProjectId() {
    return projectId;
  }

  public OcrProperty<String> getPrivateKeyId() {
    return privateKeyId;
  }

  public OcrProperty<EncryptedValue> getPrivateKey() {
    return privateKey;
  }

  public OcrProperty<String> getClientEmail() {
    return clientEmail;
  }

  public OcrProperty<String> getClientId() {
    return clientId;
  }

  public OcrProperty<String> getSourceBucket() {
    return sourceBucket;
  }

  public OcrProperty<String> getDestinationBucket() {
    return destinationBucket;
  }

  public OcrProperty<String> getComputeRegion() {
    return computeRegion;
  }

  /** One property of the group; its value is null when unset. */
  public static final class OcrProperty<T> {
    private final T value;

    OcrProperty(T value) {
      this.value = value;
    }

    public T getValue() {
      return value;
    }
  }

  /** An encrypted value: a typed value of type encrypted text. */
  public static final class EncryptedValue {
    private final TypedValue typedValue;

    public EncryptedValue(TypedValue typedValue) {
      this.typedValue = typedValue;
    }

    public TypedValue toTypedValue() {
      return typedValue;
    }
  }
}
