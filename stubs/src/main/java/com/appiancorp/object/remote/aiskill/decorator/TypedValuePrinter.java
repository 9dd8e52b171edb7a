// Stand-in for the host's printer of remote smart-service inputs and outputs for audit logs: "name=value, ...".
package com.appiancorp.object.remote.aiskill.decorator;

import com.appiancorp.rss.client.model.RemoteActivityClassParameter;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TypedValuePrinter {

  public String printInputs(List<RemoteActivityClassParameter> inputs) {
    return print(inputs, in -> in.getName() + "=" + print(in.getValue()));
  }

  public String printOutputs(List<RemoteSafeActivityReturnVariable> outputs) {
    return print(outputs, out -> out.getName() + "=" + print(out.getValue()));
  }

  private static <T> String print(List<T> items, Function<T, String> printer) {
    return items == null ? "" : items.stream().map(item -> item == null ? "null" : printer.apply(item))
        .collect(Collectors.joining(", "));
  }

  private static String print(Object value) {
    if (value instanceof TypedValue) {
      return print(((TypedValue) value).getValue());
    }
    if (value instanceof Object[]) {
      return Arrays.stream((Object[]) value).map(TypedValuePrinter::print).collect(Collectors.joining(", ", "[", "]"));
    }
    if (value instanceof Map) {
      return ((Map<?, ?>) value).entrySet().stream().map(e -> print(e.getKey()) + ": " + print(e.getValue()))
          .collect(Collectors.joining(", ", "{", "}"));
    }
    return String.valueOf(value);
  }
}
