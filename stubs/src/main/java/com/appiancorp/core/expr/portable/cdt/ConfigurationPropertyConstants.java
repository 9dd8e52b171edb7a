// Stand-in for the host platform's name of its configuration property record type.
package com.appiancorp.core.expr.portable.cdt;

import com.appiancorp.type.cdt.HostCdts;

import javax.xml.namespace.QName;

public final class ConfigurationPropertyConstants {
  public static final QName QNAME = HostCdts.CONFIGURATION_PROPERTY.getQName();

  private ConfigurationPropertyConstants() {
  }
}
