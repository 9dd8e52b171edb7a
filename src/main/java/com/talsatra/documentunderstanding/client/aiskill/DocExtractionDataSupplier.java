/*
 * Turns one async execution result into extraction data, throwing AiSkillDocExtractionException
 * when it cannot.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;

public interface DocExtractionDataSupplier {

  AiSkillDocExtractionData getExtractionData(RemoteGetAsyncExecutionResultsResponse resultsResponse) throws AiSkillDocExtractionException;

}
