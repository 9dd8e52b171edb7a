// Stand-in for the host platform's factory of its record type models.
package com.appiancorp.type.cdt;

public final class ObjectFactory {
  private ObjectFactory() {
  }

  public static ReconcileTableSelection createReconcileTableSelection() {
    return new ReconcileTableSelection();
  }
}
