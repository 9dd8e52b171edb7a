package com.talsatra.documentunderstanding.client.google;

import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;

/**
 * A generic extraction error caused by Google that carries a localizable explanation and the
 * message Google returned.
 */
public abstract class GoogleGenericException extends DocExtractionGenericException {

  protected GoogleGenericException(ErrorCode errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  /** Key of the explanation in the module's resource bundle. */
  public abstract String getLocalizedErrorKey();

  /** The message Google returned with the error. */
  public abstract String getGoogleMessage();
}
