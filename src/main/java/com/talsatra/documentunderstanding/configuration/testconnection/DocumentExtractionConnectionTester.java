/*
 * Tests a vendor connection from a dictionary of configuration properties without saving them
 * first. testConnection flattens the dictionary into a plain string map by keeping only populated
 * ConfigurationProperty records, renaming keys through the platform's old-to-new key table, and
 * turning each value into a string. It then asks the client provider for a client built from that
 * map, runs the client's connection test, and wraps the outcome in a map value with "isSuccess"
 * and "error" entries.
 */
package com.talsatra.documentunderstanding.configuration.testconnection;

import com.talsatra.documentunderstanding.client.DocumentUnderstandingClient;
import com.talsatra.documentunderstanding.client.DocumentUnderstandingClientProvider;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.core.API;
import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.data.Variant;
import com.appiancorp.core.expr.fn.ref.Devariant;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.portable.cdt.ConfigurationPropertyConstants;
import com.appiancorp.documentextraction.encryption.DocumentExtractionEncryptionService;
import com.appiancorp.suite.cfg.DocumentExtractionConfiguration;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.stream.Collectors;

public class DocumentExtractionConnectionTester {

    public final static String IS_SUCCESS_KEY = "isSuccess";
    public final static String ERROR_KEY = "error";

    private final DocumentExtractionEncryptionService encryptionService;

    private final DocumentUnderstandingClientProvider documentUnderstandingClientProvider;

    public DocumentExtractionConnectionTester(
            DocumentExtractionEncryptionService encryptionService,
            DocumentUnderstandingClientProvider documentUnderstandingClientProvider
    ) {
        this.encryptionService = encryptionService;
        this.documentUnderstandingClientProvider = documentUnderstandingClientProvider;
    }

    /**
     * Exceptions from building the map or the client are not caught here, so they reach the caller
     * instead of being reported in the result dictionary.
     */
    public Value<ImmutableDictionary> testConnection(Value<Dictionary> properties) throws DocExtractionGenericException {
        Map<String, String> configurationMap = createExternalSystemConfigurationMap(properties);
        DocumentUnderstandingClient documentUnderstandingClient = this.documentUnderstandingClientProvider.getForTestingConnection(configurationMap);
        TestConnectionResult testConnectionResult = documentUnderstandingClient.testConnection();
        return createResultValue(testConnectionResult);
    }

    //Returns a map of property key to non encrypted property value
    private Map<String, String> createExternalSystemConfigurationMap(Value<Dictionary> properties) {
        Dictionary propertiesDictionary = properties.getValue();

        // The filter runs before the key and value functions, so only ConfigurationProperty
        // entries with a non-null "value" are converted. Collectors.toMap throws
        // IllegalStateException if two entries end up with the same key after renaming.
        return propertiesDictionary.entrySet().stream()
                .filter(this::isPropertyValuePopulated)
                .collect(Collectors.toMap(this::getPropertyEntryKey, this::getPropertyEntryValue));
    }

    private boolean isPropertyValuePopulated(Map.Entry<String, Variant> propertyEntry) {
        Variant propertyVariant = propertyEntry.getValue();
        // An entry passes only when its variant has the ConfigurationProperty type and the
        // record's "value" field is non-null. Any other type is dropped rather than rejected.
        if(propertyVariant.getType().isType(Type.getType(ConfigurationPropertyConstants.QNAME)) ) {
            com.appiancorp.core.data.Record record = (com.appiancorp.core.data.Record) propertyVariant.getValue();
            Value<Variant> underlyingValue = record.get("value");
            return !underlyingValue.isNull();
        }
        return false;
    }

    private String getPropertyEntryKey(Map.Entry<String, Variant> propertyEntry) {
        String previousKey = propertyEntry.getKey();
        // Keys found in NEW_CONFIGURATION_KEYS_MAP are replaced by their mapped name, and any
        // other key passes through unchanged, so the result matches the names the vendor
        // configurations read.
        if(DocumentExtractionConfiguration.ConfigurationValuesMapper.NEW_CONFIGURATION_KEYS_MAP.containsKey(previousKey)) {
            return DocumentExtractionConfiguration.ConfigurationValuesMapper.NEW_CONFIGURATION_KEYS_MAP.get(previousKey);
        }
        return previousKey;
    }

    private String getPropertyEntryValue(Map.Entry<String, Variant> propertyEntry) {
        Value entryValue = propertyEntry.getValue();

        // Entries reaching this point have already passed the ConfigurationProperty filter, so
        // this check guards against any other record-less value.
        if(!entryValue.getType().isRecordType()) {
            throw new IllegalArgumentException("The property value should be a Record");
        }
        com.appiancorp.core.data.Record record = (com.appiancorp.core.data.Record) entryValue.getValue();
        Value underlyingValue = Devariant.devariant(record.getValue("value"));

        String stringValue;

        // Encrypted text is converted to a TypedValue and decrypted, so the map holds the plain
        // value the vendor client needs.
        if(Type.ENCRYPTED_TEXT.equals(underlyingValue.getType())) {
            TypedValue entryTypedValue = (TypedValue) API.valueToTypedValue(underlyingValue);
            stringValue = encryptionService.decrypt(entryTypedValue);
        } else if (Type.BOOLEAN.equals(underlyingValue.getType())) {
            // The boolean is compared against the integer 1. For example, a stored 1 becomes
            // "true" and 0 becomes "false".
            stringValue = Boolean.toString(underlyingValue.getValue().equals(1));
        } else {
            // Any other type must already hold a String; a non-string value here throws
            // ClassCastException.
            stringValue = (String) underlyingValue.getValue();
        }
        return stringValue;
    }

    private Value<ImmutableDictionary> createResultValue(TestConnectionResult testConnectionResult) {
        // Builds a two-entry dictionary: "isSuccess" as a platform boolean and "error" as a string
        // from the test result.
        ImmutableDictionary testConnectionResultDictionary = ImmutableDictionary.of(
                ImmutableMap.<String, Value>builder()
                        .put(IS_SUCCESS_KEY, Type.getBooleanValue(testConnectionResult.isSuccess()))
                        .put(ERROR_KEY, Type.STRING.valueOf(testConnectionResult.getError()))
                        .build()
        );

        return Type.MAP.valueOf(testConnectionResultDictionary);
    }
}
