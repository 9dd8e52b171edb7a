// Stand-in for the host platform's formatter that turns an error code and its parameters into a message.
package com.appiancorp.suiteapi.common.exceptions;

public interface TalsatraErrorCodeFormatter {
  String format(ErrorCode errorCode, Object... params);
}
