// Stand-in for the host platform's admin-console settings of document extraction, kept in the example
// host's settings as admin.documentExtraction.<key> (e.g. ocr_vendor, project_id, private_key,
// processor_id, allow_talsatra_ml; private_key_file names a PEM file to read the private key from when
// private_key is unset). Values are plain text there; the OCR property group holds the private key encrypted.
package com.appiancorp.suite.cfg;

import com.appiancorp.core.API;
import com.appiancorp.core.Constants;
import com.appiancorp.core.expr.fn.ref.Devariant;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.suite.cfg.adminconsole.AdministeredConfiguration;
import com.appiancorp.suite.cfg.adminconsole.AdministeredConfiguration.Property;
import com.appiancorp.suite.cfg.adminconsole.administeredproperty.DocumentExtractionOcrProperties;
import com.appiancorp.type.cdt.value.ConfigurationProperty;
import com.talsatra.examplehost.HostSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DocumentExtractionConfiguration {
  public static final String SETTINGS_PREFIX = "admin.documentExtraction.";
  private static final String PRIVATE_KEY_FILE_SETTING = SETTINGS_PREFIX + "private_key_file";
  private static final Logger LOG = Logger.getLogger(DocumentExtractionConfiguration.class);

  public static final Property OCR_VENDOR_PROPERTY = new Property("ocrVendor", "ocr_vendor");
  public static final Property PROJECT_ID_PROPERTY = new Property("projectId", "project_id");
  public static final Property GOOGLE_PROCESSOR_ID_PROPERTY = new Property("processorId", "processor_id");
  private static final Property PRIVATE_KEY_ID_PROPERTY = new Property("privateKeyId", "private_key_id");
  private static final Property PRIVATE_KEY_PROPERTY = new Property("privateKey", "private_key");
  private static final Property CLIENT_EMAIL_PROPERTY = new Property("clientEmail", "client_email");
  private static final Property CLIENT_ID_PROPERTY = new Property("clientId", "client_id");
  private static final Property SOURCE_BUCKET_PROPERTY = new Property("sourceBucket", "sourceBucket");
  private static final Property DESTINATION_BUCKET_PROPERTY = new Property("destinationBucket", "destinationBucket");
  private static final Property COMPUTE_REGION_PROPERTY = new Property("computeRegion", "compute_region");
  private static final Property ENABLE_NATIVE_DOC_SERVICE_PROPERTY = new Property("enableNativeDocService", "enable_native_doc_service");
  private static final Property ALLOW_TALSATRA_ML_PROPERTY = new Property("allowTalsatraMl", "allow_talsatra_ml");
  private static final Property ENHANCED_OCR_REGION_PROPERTY = new Property("enhancedOcrRegion", "enhanced_ocr_region");
  /** The group of the Google OCR properties, a DocumentExtractionOcrProperties. */
  public static final Property DOCUMENT_EXTRACTION_CONFIGURATIONS_PROPERTY = new Property("documentExtractionConfigurations", null);

  private static final List<Property> SETTINGS = Arrays.asList(OCR_VENDOR_PROPERTY, PROJECT_ID_PROPERTY,
      GOOGLE_PROCESSOR_ID_PROPERTY, PRIVATE_KEY_ID_PROPERTY, PRIVATE_KEY_PROPERTY, CLIENT_EMAIL_PROPERTY, CLIENT_ID_PROPERTY,
      SOURCE_BUCKET_PROPERTY, DESTINATION_BUCKET_PROPERTY, COMPUTE_REGION_PROPERTY, ENABLE_NATIVE_DOC_SERVICE_PROPERTY,
      ALLOW_TALSATRA_ML_PROPERTY, ENHANCED_OCR_REGION_PROPERTY);

  private final DocumentExtractionEncryptionService encryptionService;
  private final AdministeredConfiguration administeredConfiguration;

  public DocumentExtractionConfiguration(DocumentExtractionEncryptionService encryptionService) {
    this.encryptionService = encryptionService;
    this.administeredConfiguration = new AdministeredConfiguration(SETTINGS_PREFIX,
        Collections.singletonMap(DOCUMENT_EXTRACTION_CONFIGURATIONS_PROPERTY, this::getOcrProperties));
  }

  /** The set values by their stored key (ocr_vendor, project_id, private_key, ...), in plain text. */
  public Map<String, String> getConfigurationValues() {
    Map<String, String> values = new LinkedHashMap<>();
    for (Property property : SETTINGS) {
      String value = property == PRIVATE_KEY_PROPERTY ? getPrivateKey() : administeredConfiguration.getValue(property);
      if (value != null) {
        values.put(property.getKey(), value);
      }
    }
    return values;
  }

  public boolean getAllowTalsatraMlServiceValue() {
    String value = administeredConfiguration.getValue(ALLOW_TALSATRA_ML_PROPERTY);
    return value != null && Boolean.parseBoolean(value.trim());
  }

  /** The region of the enhanced OCR, or null when none is set. */
  public String getEnhancedOcrRegionValue() {
    String value = administeredConfiguration.getValue(ENHANCED_OCR_REGION_PROPERTY);
    return value == null || value.trim().isEmpty() ? null : value.trim();
  }

  public AdministeredConfiguration getAdministeredConfiguration() {
    return administeredConfiguration;
  }

  /** The private_key setting, else the content of the PEM file that the setting private_key_file names. */
  private String getPrivateKey() {
    String privateKey = administeredConfiguration.getValue(PRIVATE_KEY_PROPERTY);
    String file = HostSettings.get(PRIVATE_KEY_FILE_SETTING, null);
    if (privateKey != null || file == null || file.isBlank()) {
      return privateKey;
    }
    try {
      return Files.readString(Paths.get(file.trim()));
    } catch (IOException e) {
      LOG.warn("Cannot read the private key file " + file + " (" + e + "); the private key is not set");
      return null;
    }
  }

  private DocumentExtractionOcrProperties getOcrProperties() {
    String privateKey = getPrivateKey();
    return new DocumentExtractionOcrProperties(
        administeredConfiguration.getValue(PROJECT_ID_PROPERTY),
        administeredConfiguration.getValue(PRIVATE_KEY_ID_PROPERTY),
        privateKey == null ? null : new DocumentExtractionOcrProperties.EncryptedValue(encryptionService.encrypt(privateKey)),
        administeredConfiguration.getValue(CLIENT_EMAIL_PROPERTY),
        administeredConfiguration.getValue(CLIENT_ID_PROPERTY),
        administeredConfiguration.getValue(SOURCE_BUCKET_PROPERTY),
        administeredConfiguration.getValue(DESTINATION_BUCKET_PROPERTY),
        administeredConfiguration.getValue(COMPUTE_REGION_PROPERTY));
  }

  /** Turns admin-console configuration properties into plain values by their stored key. */
  public static class ConfigurationValuesMapper {
    /** Admin-console property name to stored key, where the two differ. */
    public static final Map<String, String> NEW_CONFIGURATION_KEYS_MAP;

    static {
      Map<String, String> keys = new LinkedHashMap<>();
      for (Property property : SETTINGS) {
        if (!property.getName().equals(property.getKey())) {
          keys.put(property.getName(), property.getKey());
        }
      }
      NEW_CONFIGURATION_KEYS_MAP = Collections.unmodifiableMap(keys);
    }

    private final DocumentExtractionEncryptionService encryptionService;

    public ConfigurationValuesMapper(DocumentExtractionEncryptionService encryptionService) {
      this.encryptionService = encryptionService;
    }

    /** Null values are left out; encrypted text is decrypted and a boolean becomes "true" or "false". */
    public Map<String, String> convertConfigurationProperties(List<ConfigurationProperty> properties) {
      Map<String, String> values = new LinkedHashMap<>();
      for (ConfigurationProperty property : properties) {
        Value<?> value = Devariant.devariant(property.getValue());
        if (Value.isNull(value)) {
          continue;
        }
        String text;
        if (Type.ENCRYPTED_TEXT.equals(value.getType())) {
          text = encryptionService.decrypt(API.valueToTypedValue(value));
        } else if (Type.BOOLEAN.equals(value.getType())) {
          text = Boolean.toString(Constants.BOOLEAN_TRUE.equals(value.getValue()));
        } else {
          text = String.valueOf(value.getValue());
        }
        values.put(NEW_CONFIGURATION_KEYS_MAP.getOrDefault(property.getKey(), property.getKey()), text);
      }
      return values;
    }
  }
}
