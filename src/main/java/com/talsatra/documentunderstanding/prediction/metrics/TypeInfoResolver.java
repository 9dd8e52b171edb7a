/*
 * Holds the field names and categories of one document type. It answers which category a field
 * belongs to and whether any field of a category exists. initializeFromTypeInfoFields must be
 * called first; until then the list is empty, so lookups find nothing and containsFieldsOfType
 * returns false. Each type info dictionary supplies a "name" and a "typeName", and the type name
 * is mapped to TEXT, CHECKBOX or TABLE.
 */
package com.talsatra.documentunderstanding.prediction.metrics;

import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

class TypeInfoResolver {
    private static final String TYPE_INFO_FIELD_NAME_KEY = "name";
    private static final String TYPE_INFO_FIELD_TYPE_NAME_KEY = "typeName";
    private static final String TABLE_TYPE_NAME = "Table";
    
    private List<TypeInfoField> typeInfoFields = new ArrayList<>();
    
    /**
     * Replaces any earlier field list rather than adding to it.
     */
    void initializeFromTypeInfoFields(List<ImmutableDictionary> typeInfoFields) {
        this.typeInfoFields = typeInfoFields.stream()
                .map(fieldEntry ->
                        new TypeInfoField(
                                (String) fieldEntry.get(TYPE_INFO_FIELD_NAME_KEY).getValue(),
                                ExtractedFieldType.fromTypeName((String) fieldEntry.get(TYPE_INFO_FIELD_TYPE_NAME_KEY).getValue())
                        )
                )
                .collect(Collectors.toList());
    }
    
    /**
     * Returns the category's type name, not the raw typeName from the dictionary, so callers must
     * compare against ExtractedFieldType.getTypeName. The first field with the given name wins.
     */
    Optional<String> getFieldType(String fieldName) {
        return typeInfoFields
                .stream()
                .filter(field -> fieldName.equals(field.getFieldName()))
                .map(TypeInfoField::getType)
                .map(ExtractedFieldType::getTypeName)
                .findFirst();
    }
    
    boolean containsFieldsOfType(ExtractedFieldType typeInfoFieldType) {
        return typeInfoFields
                .stream()
                .map(TypeInfoField::getType)
                .anyMatch(fieldType -> fieldType.equals(typeInfoFieldType));
    }
    
    static class TypeInfoField {
        private final String fieldName;
        private final ExtractedFieldType type;
        
        public TypeInfoField(String fieldName, ExtractedFieldType type) {
            this.fieldName = fieldName;
            this.type = type;
        }
        
        public String getFieldName() {
            return fieldName;
        }
        
        public ExtractedFieldType getType() {
            return type;
        }
    }
    
    enum ExtractedFieldType {
        /**
         * TEXT and CHECKBOX take the local part of the platform's STRING and BOOLEAN qualified
         * type names.
         */
        TEXT(Type.STRING.getQName().getLocalPart()),
        CHECKBOX(Type.BOOLEAN.getQName().getLocalPart()),
        TABLE(TABLE_TYPE_NAME);
        
        private final String typeName;
        
        ExtractedFieldType(String typeName) {
            this.typeName = typeName;
        }
        
        /**
         * Matching ignores case. Any type name that matches neither the text nor the checkbox name
         * falls back to TABLE, so every other field type counts as a table field. A null typeName
         * throws NullPointerException.
         */
        static ExtractedFieldType fromTypeName(String typeName) {
            return Arrays.stream(ExtractedFieldType.values())
                    .filter(extractedFieldType -> typeName.equalsIgnoreCase(extractedFieldType.getTypeName()))
                    .findFirst()
                    .orElse(TABLE);
        }
        
        String getTypeName() {
            return typeName;
        }
    }
}
