// Stand-in for the host platform's result of an object query before it is read: getAll picks the
// properties each row holds (all of them when none are named; the id always), getResultPage runs it.
package com.appiancorp.object;

import com.appiancorp.common.query.Criteria;
import com.appiancorp.core.data.Dictionary;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.expr.server.fn.object.ObjectPropertyName;
import com.appiancorp.object.selector.Select;
import com.appiancorp.suiteapi.common.ResultPage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TalsatraObjectSelection {
  private final TalsatraObjectService service;
  private final Criteria criteria;
  private final Select select;
  private final Set<ObjectPropertyName> properties;

  TalsatraObjectSelection(TalsatraObjectService service, Criteria criteria, Select select) {
    this(service, criteria, select, EnumSet.allOf(ObjectPropertyName.class));
  }

  private TalsatraObjectSelection(TalsatraObjectService service, Criteria criteria, Select select,
      Set<ObjectPropertyName> properties) {
    this.service = service;
    this.criteria = criteria;
    this.select = select;
    this.properties = properties;
  }

  public TalsatraObjectSelection getAll(ObjectPropertyName... properties) {
    Set<ObjectPropertyName> picked = EnumSet.of(ObjectPropertyName.ID, properties);
    return new TalsatraObjectSelection(service, criteria, select,
        properties.length == 0 ? EnumSet.allOf(ObjectPropertyName.class) : picked);
  }

  /** The rows that meet the criteria, as dictionaries keyed by the properties' parameter names. */
  public ResultPage getResultPage() {
    return new ResultPage(service.rows(select).stream().filter(row -> criteria == null || criteria.test(storage(row)))
        .map(row -> {
          Dictionary dictionary = new Dictionary();
          row.forEach((property, value) -> {
            if (properties.contains(property)) {
              dictionary.put(property.getParameterName(), value);
            }
          });
          return dictionary;
        }).toArray(Dictionary[]::new));
  }

  private static Map<String, Object> storage(Map<ObjectPropertyName, Value<?>> row) {
    Map<String, Object> storage = new HashMap<>();
    row.forEach((property, value) -> storage.put(property.getParameterName(), value.getValue()));
    return storage;
  }
}
