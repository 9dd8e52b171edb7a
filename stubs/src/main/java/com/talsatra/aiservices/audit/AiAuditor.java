// Stand-in for the host's audit log of AI-service executions: each entry is logged through log4j.
package com.talsatra.aiservices.audit;

import org.apache.log4j.Logger;

public class AiAuditor {
  private static final Logger LOG = Logger.getLogger(AiAuditor.class);

  public enum Feature {
    AI_SKILL_DOCUMENT_EXTRACTION
  }

  public void auditExecution(Feature feature, String aiSkillId, String input, String message) {
    LOG.info(String.format("AI audit %s: aiSkill=%s input=[%s] failed: %s", feature, aiSkillId, input, message));
  }

  public void auditExecutionInput(Feature feature, String aiSkillId, String executionId, String input) {
    LOG.info(String.format("AI audit %s: aiSkill=%s execution=%s input=[%s]", feature, aiSkillId, executionId, input));
  }

  public void auditExecutionOutput(Feature feature, String aiSkillId, String executionId, String output) {
    LOG.info(String.format("AI audit %s: aiSkill=%s execution=%s output=[%s]", feature, aiSkillId, executionId, output));
  }
}
