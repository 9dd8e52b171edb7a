package com.talsatra.documentunderstanding.client.aiskill;

/**
 * Raised when the doc extraction data of an AI Skill execution cannot be read
 */
public class AiSkillDocExtractionException extends Exception {

  public AiSkillDocExtractionException(String message) {
    super(message);
  }

  public AiSkillDocExtractionException(String message, Throwable cause) {
    super(message, cause);
  }

}
