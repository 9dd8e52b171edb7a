package com.talsatra.documentunderstanding.exception;

/**
 * Base of the document extraction errors. It is unchecked: the expression functions let it reach
 * the host's evaluator, which reports its message.
 */
public class DocExtractionException extends RuntimeException {

  public DocExtractionException(String message) {
    super(message);
  }

  public DocExtractionException(String message, Throwable cause) {
    super(message, cause);
  }

  public DocExtractionException(Throwable cause) {
    super(cause);
  }
}
