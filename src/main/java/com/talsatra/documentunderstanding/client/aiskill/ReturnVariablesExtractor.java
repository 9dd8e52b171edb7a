/*
 * Finds a return variable by name in an async execution result and unwraps its TypedValue into a
 * Java value of the requested class. A missing variable, a null value and a value of another class
 * are all treated the same way. The caller either gets a default or an
 * AiSkillDocExtractionException.
 */
package com.talsatra.documentunderstanding.client.aiskill;

import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.rss.client.model.RemoteSafeActivityReturnVariable;
import com.appiancorp.suiteapi.type.TypedValue;

import java.util.Optional;

public class ReturnVariablesExtractor {

  /**
   * Returns the first variable whose name matches, so later duplicates are ignored; a null
   * response or null result list gives an empty Optional.
   */
  public <T> Optional<RemoteSafeActivityReturnVariable> extract(RemoteGetAsyncExecutionResultsResponse resultsResponse, String fieldName) {
    return Optional.ofNullable(resultsResponse)
        .map(RemoteGetAsyncExecutionResultsResponse::getResults)
        .flatMap(returnVariables -> returnVariables
            .stream()
            .filter(arv -> fieldName.equals(arv.getName()))
            .findFirst()
        );
  }

  /**
   * Without a default, a missing or mistyped field always throws.
   */
  public <T> T extract(RemoteGetAsyncExecutionResultsResponse resultsResponse, String fieldName, Class<T> clazz)
      throws AiSkillDocExtractionException {
    return extract(resultsResponse, fieldName, clazz, Optional.empty());
  }

  public <T> T extract(RemoteGetAsyncExecutionResultsResponse resultsResponse, String fieldName, Class<T> clazz, Optional<T> defaultValue)
      throws AiSkillDocExtractionException {
    // A value of the wrong class is filtered out, so it counts as absent rather than causing a
    // ClassCastException.
    Optional<T> value = extract(resultsResponse, fieldName)
        .map(RemoteSafeActivityReturnVariable::getValue)
        .map(TypedValue::getValue)
        .filter(clazz::isInstance)
        .map(clazz::cast);
    // The default is used only when one is given; otherwise the message names the field, for
    // example "Unable to retrieve field ExtractionId".
    return defaultValue.isPresent() ? value.orElse(defaultValue.get()) :
        value.orElseThrow(() -> new AiSkillDocExtractionException("Unable to retrieve field " + fieldName));
  }

}
