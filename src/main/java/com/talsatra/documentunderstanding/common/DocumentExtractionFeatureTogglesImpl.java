/*
 * Answers each document extraction feature question by reading one named boolean toggle from the
 * shared FeatureToggles. The default applies only when that toggle is unset. Debug functions,
 * Tabula auto extraction and enhanced OCR default to off, and the other toggles default to on. The
 * overall feature flag comes from a dedicated FeatureToggles method, not a named key.
 */
package com.talsatra.documentunderstanding.common;

import com.appiancorp.core.configuration.FeatureToggles;

public final class DocumentExtractionFeatureTogglesImpl implements DocumentExtractionFeatureToggles {

    private final FeatureToggles featureToggles;

    public DocumentExtractionFeatureTogglesImpl(final FeatureToggles featureToggles) {
        this.featureToggles = featureToggles;
    }

    @Override
    public boolean isFeatureEnabled() {
        // This ignores every named key below, so turning the smart service off does not change
        // what the other methods return.
        return featureToggles.isDocumentUnderstandingSmartServiceEnabled();
    }

    @Override
    public boolean isDebugFunctionEnabled() {
        return featureToggles.getBoolean("docExtract.debugFunctions.enabled", false);
    }

    @Override
    public boolean isTableLearningEnabled() {
        return featureToggles.getBoolean("documentExtraction.tableLearning.enabled", true);
    }

    @Override
    public boolean isCustomScoreEnabled() {
        return featureToggles.getBoolean("documentExtraction.customScore.enabled", true);
    }

    public boolean isMlKvpServiceEnabled() {
        return featureToggles.getBoolean("documentExtraction.mlKvp.enabled", true);
    }

    public boolean isTableDrawingEnabled() {
        return featureToggles.getBoolean("documentExtraction.tableDrawing.enabled", true);
    }

    @Override
    public boolean isDocumentAiV1Enabled() {
        return featureToggles.getBoolean("documentExtraction.documentAiV1.enabled", true);
    }

    public boolean isTabulaAutoExtractionEnabled() {
        // This default is false, unlike the neighbouring table and ML toggles, so Tabula auto
        // extraction stays off until it is set explicitly.
        return featureToggles.getBoolean("documentExtraction.tabulaAutoExtraction.enabled", false);
    }

    @Override
    public boolean isTalsatraMlAdminConsoleOptInEnabled() {
        return featureToggles.getBoolean("documentExtraction.talsatraMlConsoleOptIn.enabled", true);
    }

    @Override
    public boolean isTalsatraMlTextractOcrEnabled() {
        // Enhanced OCR also defaults to false.
        return featureToggles.getBoolean("documentExtraction.enhancedOcr.enabled", false);
    }
}
