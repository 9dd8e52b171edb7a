// Stand-in for the host platform's provider of data types by id.
package com.appiancorp.type;

import com.appiancorp.suiteapi.type.Datatype;

public interface ExtendedDataTypeProvider {
  Datatype getType(Long id);
}
