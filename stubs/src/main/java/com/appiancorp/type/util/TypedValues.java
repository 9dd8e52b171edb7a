// Stand-in for the host platform's typed-value shortcuts.
package com.appiancorp.type.util;

import com.appiancorp.core.Constants;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.sql.Timestamp;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String s) {
    return new TypedValue(TalsatraTypeLong.STRING, s);
  }

  public static TypedValue tvBoolean(boolean b) {
    return new TypedValue(TalsatraTypeLong.BOOLEAN, b ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  public static TypedValue tvInteger(Long l) {
    return new TypedValue(TalsatraTypeLong.INTEGER, l == null ? null : l.intValue());
  }

  public static TypedValue tvTimestamp(Timestamp t) {
    return new TypedValue(TalsatraTypeLong.TIMESTAMP, t == null ? null : new TimestampWithTimezone(t.getTime()));
  }
}
