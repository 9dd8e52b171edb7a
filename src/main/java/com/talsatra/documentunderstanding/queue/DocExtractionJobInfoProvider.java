package com.talsatra.documentunderstanding.queue;

/**
 * Tells which document holds the interpreted results of a document extraction job.
 */
public interface DocExtractionJobInfoProvider {

  Long getInterpretedFile(Long docExtractionJobId);
}
