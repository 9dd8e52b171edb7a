package com.talsatra.documentunderstanding.client.aiskill;

/**
 * Reads the doc extraction data of an AI Skill execution
 */
public interface AiSkillDocExtractionClient {

  AiSkillDocExtractionData getExtractionData(String executionId) throws AiSkillDocExtractionException;

}
