// Stand-in for the host platform's error codes: each has a code and an English message pattern whose
// {0}, {1}... are filled with the parameters.
package com.appiancorp.suiteapi.common.exceptions;

public enum ErrorCode {
  DOC_EXTRACT_NO_LOOKUP_PERMISSIONS("DOCX-1-0001",
      "The document extraction with ID {0,number,#} does not exist or you do not have permission to view its status."),
  DOC_EXTRACT_NO_RESULT_LOOKUP_PERMISSIONS("DOCX-1-0002",
      "The document extraction with ID {0,number,#} does not exist or you do not have permission to view its results."),
  DOC_RECONCILE_NO_RESULT_LOOKUP_PERMISSIONS("DOCX-1-0003",
      "The document extraction with ID {0,number,#} does not exist or you do not have permission to reconcile its results."),
  DOC_INTERPRETED_NO_RESULT_LOOKUP_PERMISSIONS("DOCX-1-0004",
      "The interpreted results of the document extraction with ID {0,number,#} do not exist or you do not have permission to view them."),
  DOC_EXTRACT_JOBLESS_GENERIC("DOCX-1-0005", "An error occurred during document extraction."),
  DOC_EXTRACT_GENERIC("DOCX-1-0006", "An error occurred during the document extraction with ID {0,number,#}."),
  DOC_EXTRACT_CREDENTIALS("DOCX-1-0007",
      "Document extraction could not authenticate with the extraction service. Check the configured credentials."),
  DOC_EXTRACT_ACCESS_TOKEN_ERRORED("DOCX-1-0008",
      "Document extraction could not obtain an access token from the extraction service."),
  DOC_EXTRACT_INVALID_DOC_EXTRACTION_ID("DOCX-1-0009", "The document extraction ID is not valid."),
  DOC_EXTRACT_INVALID_TYPE_NUMBER("DOCX-1-0010", "The data type number is not valid."),
  DOC_EXTRACT_JOB_ERRORED("DOCX-1-0011", "The document extraction with ID {0,number,#} failed."),
  DOC_EXTRACT_JOB_IN_PROGRESS("DOCX-1-0012", "The document extraction with ID {0,number,#} is still in progress."),
  DOC_EXTRACT_ERROR_AI_SKILL_TURNED_OFF("DOCX-1-0013", "Document extraction through AI skills is turned off on this server."),
  FEATURE_TOGGLED_OFF("DOCX-1-0014", "This feature is not available.");

  private final String code;
  private final String pattern;

  ErrorCode(String code, String pattern) {
    this.code = code;
    this.pattern = pattern;
  }

  public String getCode() {
    return code;
  }

  public String getPattern() {
    return pattern;
  }

  public String getMessage(TalsatraErrorCodeFormatter formatter, Object... params) {
    return formatter.format(this, params);
  }

  public String getMessageWithCode(TalsatraErrorCodeFormatter formatter, Object... params) {
    return code + ": " + getMessage(formatter, params);
  }
}
