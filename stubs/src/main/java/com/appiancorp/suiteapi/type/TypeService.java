// Stand-in for the host platform's type service.
package com.appiancorp.suiteapi.type;

public interface TypeService {
  Datatype getType(Long id);
}
