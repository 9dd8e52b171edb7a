// Stand-in for the host platform's view of a data type.
package com.appiancorp.type;

import com.appiancorp.suiteapi.type.NamedTypedValue;

import javax.xml.namespace.QName;

public interface DataType {
  Long getId();

  QName getQualifiedName();

  NamedTypedValue[] getInstanceProperties();
}
