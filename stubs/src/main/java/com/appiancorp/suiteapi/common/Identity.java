// Stand-in for the host platform's public API view of an object that has an id.
package com.appiancorp.suiteapi.common;

public interface Identity {
  Long getId();
}
