/*
 * Rebuilds the populated dictionary so that legacy non-string fields survive and every string
 * field comes from the extracted custom entities. For example, legacy {name: "A", items: <table>}
 * with entities {name: "B", date: "C"} becomes {items: <table>, name: "B", date: "C"}.
 */
package com.talsatra.documentunderstanding.cee.reconcilecontext;

import com.talsatra.documentunderstanding.cee.models.CustomEntityExtractionData;
import com.appiancorp.core.data.ImmutableDictionary;
import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CustomEntityExtractionPopulatedValueCombiner {

    public Value<ImmutableDictionary> getValue(final Value<?> populatedValue,
                                               final CustomEntityExtractionData customEntityExtractionData) {

        Value<?> value = populatedValue;
        // A non-map input is treated as an empty dictionary, so the result then holds only the
        // custom entity strings.
        if (!Type.isType(Type.MAP, value.getType())) {
            value = Type.MAP.valueOf(ImmutableDictionary.empty());
        }

        // Keep only the non-string entries (tables and checkboxes); string values are replaced by custom entities.
        final Map<String, Value> populatedTablesAndCheckboxes = (Map) ((ImmutableDictionary) value.getValue()).entrySet().stream()
                .filter(entry -> !Type.isType(Type.STRING, ((Value) entry.getValue()).getType()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Each entity value is wrapped as a string Value. Applying these after the kept entries
        // lets an entity overwrite a non-string legacy field that has the same name.
        final Map<String, Value> customEntityValues = customEntityExtractionData.getCustomEntities().entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, (entry) -> Type.STRING.valueOf(entry.getValue()))
        );

        final Map<String, Value> newPopulatedValue = new HashMap<>(populatedTablesAndCheckboxes);
        newPopulatedValue.putAll(customEntityValues);
        return Type.MAP.valueOf(ImmutableDictionary.of(newPopulatedValue));
    }
}
