/*
 * Function type that converts a map from custom fields to extracted objects into one portable
 * Value.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.prediction.datatypes.CustomField;
import com.appiancorp.core.expr.portable.Value;

import java.util.Map;

@FunctionalInterface
public interface ValueMappingApplier {

  Value<?> apply(Map<CustomField, Object> objects);

}
