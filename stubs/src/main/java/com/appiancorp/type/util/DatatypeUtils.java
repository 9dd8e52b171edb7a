// Stand-in for the host platform's data type names: an older version of a record type is named
// with a ^version suffix, which the original name leaves out.
package com.appiancorp.type.util;

import com.appiancorp.suiteapi.type.Datatype;

import javax.xml.namespace.QName;

public final class DatatypeUtils {
  private DatatypeUtils() {
  }

  public static String getOriginalQNameIfDeactivated(String qName) {
    int versionMark = qName == null ? -1 : qName.lastIndexOf('^');
    return versionMark < 0 ? qName : qName.substring(0, versionMark);
  }

  public static QName getOriginalQName(Datatype datatype) {
    QName qName = datatype.getQualifiedName();
    return new QName(qName.getNamespaceURI(), getOriginalQNameIfDeactivated(qName.getLocalPart()));
  }
}
