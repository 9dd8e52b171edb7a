// Stand-in for the host platform's data type description, read off the expression type it describes.
package com.appiancorp.suiteapi.type;

import com.appiancorp.core.expr.portable.Type;
import com.appiancorp.type.DataType;

import java.util.Locale;
import javax.xml.namespace.QName;

public class Datatype implements DataType {
  private final Type<?> type;
  private final String displayName;

  public Datatype(Type<?> type, String displayName) {
    this.type = type;
    this.displayName = displayName;
  }

  @Override
  public Long getId() {
    return type.getTypeId();
  }

  /** A list type's element type; any other type is its own. */
  public Long getTypeof() {
    return type.isListType() ? type.getElementType().getTypeId() : type.getTypeId();
  }

  public boolean isListType() {
    return type.isListType();
  }

  public boolean isRecordType() {
    return type.isRecordType();
  }

  @Override
  public QName getQualifiedName() {
    return type.getQName();
  }

  public String getLocalizedName(Locale locale) {
    return displayName;
  }

  @Override
  public NamedTypedValue[] getInstanceProperties() {
    NamedTypedValue[] properties = new NamedTypedValue[type.getFieldNames().size()];
    for (int i = 0; i < properties.length; i++) {
      properties[i] = new NamedTypedValue(type.getFieldNames().get(i), type.getFieldTypes().get(i).getTypeId());
    }
    return properties;
  }
}
