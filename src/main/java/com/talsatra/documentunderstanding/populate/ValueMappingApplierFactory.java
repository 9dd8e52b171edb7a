/*
 * Builds ValueMappingApplier functions that turn a map from custom fields to extracted objects
 * into a portable Value. toMap produces a generic map keyed by field name and converts each entry
 * by its declared field type. toType fills a record of a given type and reshapes complex fields
 * into string tables through unwrapTable.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.datatypes.CustomComplexField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.talsatra.documentunderstanding.prediction.datatypes.CustomFieldType;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.util.FluentRecord;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ValueMappingApplierFactory {

  public ValueMappingApplier toMap() {
    return map -> {
      Map<String, Value> mapped = mapToValue(map);
      return Type.MAP.valueOf(ImmutableDictionary.of(mapped));
    };
  }

  private Map<String, Value> mapToValue(Map<CustomField, Object> map) {
    // Collectors.toMap throws IllegalStateException if two fields share a name. No null values
    // reach it, because extractValue returns Value.getNull() instead of null.
    return map.entrySet()
        .stream()
        .collect(Collectors.toMap(entry -> entry.getKey().getName(), this::extractValue));
  }

  private Value<?> extractValue(Map.Entry<CustomField, Object> entry) {
    // Each branch needs the declared field type and the runtime class of the value to agree. Any
    // mismatch, such as a STRING field holding a Boolean, falls through to the null Value.
    if (CustomFieldType.STRING.equals(entry.getKey().getType()) && entry.getValue() instanceof String) {
      return Type.STRING.valueOf((String)entry.getValue());
    } else if (CustomFieldType.BOOLEAN.equals(entry.getKey().getType()) && entry.getValue() instanceof Boolean) {
      return Type.getBooleanValue((Boolean)entry.getValue());
    } else if (CustomFieldType.COMPLEX.equals(entry.getKey().getType()) && entry.getValue() instanceof List) {
      // Complex values are read as a list of nested field maps, and each map is converted
      // recursively into one dictionary.
      List<Map<CustomField, Object>> value = (List<Map<CustomField, Object>>)entry.getValue();
      return Type.LIST_OF_MAP.valueOf(value.stream()
          .map(this::mapToValue)
          .map(ImmutableDictionary::of)
          .toArray(ImmutableDictionary[]::new));
    } else {
      return Value.getNull();
    }
  }

  public ValueMappingApplier toType(long typeId) {
    // The type is looked up once per toType call, while each apply creates a fresh record, so
    // repeated applications share no record state.
    final com.appiancorp.core.expr.portable.Type<Object> cdtType = Type.getType(typeId);
    return map -> {
      final FluentRecord fluentRecord = FluentRecord.create(cdtType);
      map.entrySet().stream()
          .map(entry -> Maps.immutableEntry(entry.getKey(), CustomFieldType.COMPLEX.equals(entry.getKey().getType()) && entry.getKey() instanceof CustomComplexField ? (Object) unwrapTable((CustomComplexField) entry.getKey(), entry.getValue()) : entry.getValue()))
          .forEach(entry -> fluentRecord.put(entry.getKey().getName(), entry.getValue()));
      return fluentRecord.toValue();
    };
  }

  private static String[][] unwrapTable(CustomComplexField customField, Object object) {
    if (object instanceof List<?>) {
      final List<?> list = (List<?>) object;
      // Empty or non-list input yields zero rows, with one column slot per field of the custom
      // datatype.
      if (list.isEmpty()) {
        return new String[0][customField.getCustomDatatype().getFields().size()];
      } else {
        // Non-map elements are dropped. Each remaining map's values become one row in the map's
        // iteration order, and they must be Strings or copyOf throws ArrayStoreException. Two maps
        // of three strings each give a 2 by 3 table.
        return list.stream().filter(Map.class::isInstance).map(Map.class::cast).map(Map::values)
            .map(Collection::toArray).map(array -> Arrays.copyOf(array, array.length, String[].class))
            .toArray(String[][]::new);
      }
    }
    return new String[0][customField.getCustomDatatype().getFields().size()];
  }

}
