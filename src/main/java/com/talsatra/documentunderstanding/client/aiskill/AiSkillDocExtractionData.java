package com.talsatra.documentunderstanding.client.aiskill;

import com.appiancorp.core.expr.portable.Value;

/**
 * Data of a doc extraction run by an AI Skill: the extraction job id, the AI Skill id and the
 * skill's document structure. Subclasses say how their own results are merged into a populated value.
 */
public abstract class AiSkillDocExtractionData {

  private Long extractionId;
  private String aiSkillId;
  private AiSkillField rootAiSkillField;

  protected AiSkillDocExtractionData() {
  }

  protected AiSkillDocExtractionData(Long extractionId, String aiSkillId) {
    this.extractionId = extractionId;
    this.aiSkillId = aiSkillId;
  }

  public Long getExtractionId() {
    return extractionId;
  }

  public String getAiSkillId() {
    return aiSkillId;
  }

  public AiSkillField getRootAiSkillField() {
    return rootAiSkillField;
  }

  public void setRootAiSkillField(AiSkillField rootAiSkillField) {
    this.rootAiSkillField = rootAiSkillField;
  }

  public abstract Value<?> merge(Value<?> value);

}
