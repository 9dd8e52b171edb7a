package com.talsatra.documentunderstanding.common;

/**
 * The feature questions that document extraction asks, each answered from one toggle.
 */
public interface DocumentExtractionFeatureToggles {

  boolean isFeatureEnabled();

  boolean isDebugFunctionEnabled();

  boolean isTableLearningEnabled();

  boolean isCustomScoreEnabled();

  boolean isDocumentAiV1Enabled();

  boolean isTalsatraMlAdminConsoleOptInEnabled();

  boolean isTalsatraMlTextractOcrEnabled();
}
