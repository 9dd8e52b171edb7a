// Stand-in for the host platform's type service that also knows the versions of a type.
package com.appiancorp.type;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypeService;

public interface ExtendedTypeService extends TypeService {
  Datatype[] getLastVersionOfTypes(Long[] ids);
}
