package com.talsatra.documentunderstanding.client.aiskill;

/**
 * The return variables of a legacy AI Skill extraction: AI Skill id, extraction id and whether the
 * document is structured
 */
public class LegacyDocExtractionDataSummary {

  private String aiSkillId;
  private Long extractionId;
  private boolean structuredDoc;

  public String getAiSkillId() {
    return aiSkillId;
  }

  public void setAiSkillId(String aiSkillId) {
    this.aiSkillId = aiSkillId;
  }

  public Long getExtractionId() {
    return extractionId;
  }

  public void setExtractionId(Long extractionId) {
    this.extractionId = extractionId;
  }

  public boolean isStructuredDoc() {
    return structuredDoc;
  }

  public void setStructuredDoc(boolean structuredDoc) {
    this.structuredDoc = structuredDoc;
  }

}
