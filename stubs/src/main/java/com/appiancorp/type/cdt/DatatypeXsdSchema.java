// Stand-in for the host platform's schema of a record type: one element per field.
package com.appiancorp.type.cdt;

import java.util.List;

public class DatatypeXsdSchema {
  private final List<DatatypeXsdElement> elements;

  public DatatypeXsdSchema(List<DatatypeXsdElement> elements) {
    this.elements = elements;
  }

  public List<DatatypeXsdElement> getElements() {
    return elements;
  }
}
