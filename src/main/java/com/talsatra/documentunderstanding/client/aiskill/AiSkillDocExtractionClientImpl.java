/*
 * Fetches the results of an AI skill execution through the remote execute API and turns them into
 * extraction data. A FAILED status is rejected, and other responses go to whichever supplier the
 * factory picks for that response. getExtractionDataWithRetries wraps getExtractionData in a loop.
 * After each failure it asks the failure handler how to react to the exception's cause, and on a
 * Retry reaction it sleeps for a growing delay before calling again, up to MAX_RETRIES times.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.appiancorp.object.remote.Rs2ExecuteApiSupplier;
import com.appiancorp.process.engine.async.remote.RemoteServiceFailureHandler;
import com.appiancorp.process.engine.async.remote.Rs2FrameworkReaction;
import com.appiancorp.rss.client.api.DefaultApi;
import com.appiancorp.rss.client.invoker.ApiException;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ai Skill Doc Extraction Client implementation
 */
public class AiSkillDocExtractionClientImpl implements AiSkillDocExtractionClient {

  private static final Logger LOG = LoggerFactory.getLogger(AiSkillDocExtractionClientImpl.class);

  /**
   * Retries allowed after the first call, so there are at most 11 calls in all.
   */
  private static final int MAX_RETRIES = 10;
  /**
   * Bounds of the random first delay in milliseconds; nextInt excludes the high bound, so the
   * delay starts between 600 and 799.
   */
  private static final int LOW_INITIAL_DELAY = 600;
  private static final int HIGH_INITIAL_DELAY = 800;
  /**
   * Cap on any single sleep; with the current constants, ten growth steps from 799 stay under
   * 5000, so the cap applies only if MAX_RETRIES or RETRY_MULTIPLIER grow.
   */
  private static final int MAX_DELAY = 10000;
  private static final double RETRY_MULTIPLIER = 1.2;

  private final Rs2ExecuteApiSupplier rs2ExecuteApiSupplier;
  private final DocExtractionDataSupplierFactory docExtractionDataSupplierFactory;
  private final RemoteServiceFailureHandler remoteServiceFailureHandler;

  public AiSkillDocExtractionClientImpl(Rs2ExecuteApiSupplier rs2ExecuteApiSupplier,
      DocExtractionDataSupplierFactory docExtractionDataSupplierFactory, RemoteServiceFailureHandler remoteServiceFailureHandler) {
    this.rs2ExecuteApiSupplier = rs2ExecuteApiSupplier;
    this.docExtractionDataSupplierFactory = docExtractionDataSupplierFactory;
    this.remoteServiceFailureHandler = remoteServiceFailureHandler;
  }

  /**
   * Makes one call and throws AiSkillDocExtractionException both for a FAILED status and for an
   * ApiException from the remote call.
   */
  @SuppressWarnings("squid:S1166")
  @Override
  public AiSkillDocExtractionData getExtractionData(String aiSkillExecutionId) throws AiSkillDocExtractionException {
    try {
      RemoteGetAsyncExecutionResultsResponse resultsResponse =
          getApi().getAsyncExecutionResults(aiSkillExecutionId);
      // A FAILED response is turned into an exception whose message is the remote error message,
      // so it never reaches a supplier.
      if (RemoteGetAsyncExecutionResultsResponse.StatusEnum.FAILED.equals(resultsResponse.getStatus())) {
        LOG.error("Response with FAILED status for AI Skill execution {}", aiSkillExecutionId);
        throw new AiSkillDocExtractionException(resultsResponse.getErrorMessage());
      }
      // The same response is used both to choose the supplier and as that supplier's input.
      DocExtractionDataSupplier docExtractionDataSupplier = docExtractionDataSupplierFactory.get(resultsResponse);
      return docExtractionDataSupplier.getExtractionData(resultsResponse);
    } catch (ApiException e) {
      LOG.error("Error while calling the AI Skill API for execution {}", aiSkillExecutionId, e);
      // The ApiException is kept as the cause, because the retry loop passes the cause to the
      // failure handler to decide whether to retry.
      throw new AiSkillDocExtractionException("Error retrieving the Doc Extraction data using the AI Skill Execution", e);
    }
  }

  /**
   * Sleeps on the calling thread between attempts, so a caller can block for many seconds before
   * getting data or the last exception.
   */
  @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random values are not used in a security context")
  public AiSkillDocExtractionData getExtractionDataWithRetries(String aiSkillExecutionId) throws AiSkillDocExtractionException {
    int retryNumber = 0;
    long delay = ThreadLocalRandom.current().nextInt(LOW_INITIAL_DELAY, HIGH_INITIAL_DELAY);
    while (true) {
      try {
        return getExtractionData(aiSkillExecutionId);
      } catch (AiSkillDocExtractionException e) {
        // The handler sees only the wrapped cause, not the wrapper exception.
        Rs2FrameworkReaction rs2FrameworkReaction = remoteServiceFailureHandler.handleException((Exception) e.getCause());
        // A retry happens only when the handler answers Retry and fewer than MAX_RETRIES retries
        // have been made; in every other case the last exception is rethrown.
        if (Rs2FrameworkReaction.Type.Retry.equals(rs2FrameworkReaction.getReactionType()) && retryNumber < MAX_RETRIES) {
          try {
            // The delay grows before each sleep, so even the first sleep is longer than the random
            // start; for example 700 becomes 840, then 1008, then 1209, with each step cut to a
            // whole number by the cast.
            delay = Math.min((long) (delay * RETRY_MULTIPLIER), MAX_DELAY);
            retryNumber++;
            LOG.info("Retrying execution id {} in {} ms, retry number {}", aiSkillExecutionId, delay, retryNumber);
            Thread.sleep(delay);
          } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag before giving up, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new AiSkillDocExtractionException("Error retrieving the Doc Extraction data using the AI Skill Execution during retries",
                interruptedException);
          }
        } else {
          throw e;
        }
      }
    }
  }

  private DefaultApi getApi() {
    // A fresh API handle is requested for each call, keyed by this fixed service name.
    return rs2ExecuteApiSupplier.getExecuteApi("ai_skill_document_extraction");
  }

}
