// The example host's AI-skill commands: what the host's remote-execution framework does around the module's
// interceptors (found in the context by type and key) and the remote AI-skill service stand-in:
//   executeAiSkill DOCUMENT_ID|[IDS] [JSON_INPUTS]  executes the skill on the document(s); prints the execution id
//   pollAiSkill EXECUTION_ID                        polls the execution; prints its status and return variables
//   exportAiSkill JSON_DESIGN_OBJECT                exports the design object; prints its contents
//   importAiSkill JSON_DESIGN_OBJECT                imports the design object; prints the contents imported
package com.talsatra.examplehost;

import com.appiancorp.core.API;
import com.appiancorp.object.remote.Rs2ExecuteApiSupplier;
import com.appiancorp.object.remote.ia.RdoWithAttachments;
import com.appiancorp.object.remote.interceptor.IxInterceptor;
import com.appiancorp.object.remote.interceptor.RemoteExecutionInterceptor;
import com.appiancorp.object.remote.interceptor.RemotePollingInterceptor;
import com.appiancorp.process.engine.async.remote.exception.InterceptorException;
import com.appiancorp.rdo.client.model.RemoteIxDesignObject;
import com.appiancorp.rdo.client.model.RemoteIxDesignObjectImportResponse;
import com.appiancorp.rss.client.api.DefaultApi;
import com.appiancorp.rss.client.invoker.ApiException;
import com.appiancorp.rss.client.model.RemoteActivityClassParameter;
import com.appiancorp.rss.client.model.RemoteExecuteAsyncRequestParameters;
import com.appiancorp.rss.client.model.RemoteFileInformation;
import com.appiancorp.rss.client.model.RemoteGetAsyncExecutionResultsResponse;
import com.appiancorp.services.ServiceContextFactory;
import com.appiancorp.suiteapi.common.exceptions.LocaleFormatter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.util.TypedValues;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import org.springframework.context.ApplicationContext;

final class AiSkillCommands {
  private static final String SERVICE_KEY = "ai_skill_document_extraction";
  private static final String IX_KEY = "aiSkill";

  private final ApplicationContext context;

  AiSkillCommands(ApplicationContext context) {
    this.context = context;
  }

  /** Runs the command; each argument is a JSON literal (an unquoted execution id is text). */
  String run(String command, List<JsonElement> args) throws Exception {
    try {
      switch (command) {
        case "executeAiSkill":
          return execute(args);
        case "pollAiSkill":
          return poll(args.get(0).getAsString());
        case "exportAiSkill":
          return exportDesignObject(args.get(0).toString());
        default:
          return importDesignObject(args.get(0).toString());
      }
    } catch (InterceptorException e) {
      LocaleFormatter formatter = new LocaleFormatter(ServiceContextFactory.getAdministratorServiceContext().getLocale());
      throw new IllegalStateException(e.getErrorCode().getMessageWithCode(formatter), e);
    }
  }

  private String execute(List<JsonElement> args) throws Exception {
    List<RemoteFileInformation> files = new ArrayList<>();
    (args.get(0).isJsonArray() ? args.get(0).getAsJsonArray() : List.of(args.get(0)))
        .forEach(id -> files.add(new RemoteFileInformation().documentId(id.getAsLong())));
    RemoteExecuteAsyncRequestParameters params = new RemoteExecuteAsyncRequestParameters();
    if (args.size() > 1) {
      for (Map.Entry<String, JsonElement> input : args.get(1).getAsJsonObject().entrySet()) {
        RemoteActivityClassParameter parameter = new RemoteActivityClassParameter();
        parameter.setName(input.getKey());
        parameter.setValue(typedValue(input.getValue()));
        params.addInputsItem(parameter);
      }
    }
    DefaultApi api = api();
    return interceptor(RemoteExecutionInterceptor.class, RemoteExecutionInterceptor::getKey, SERVICE_KEY)
        .interceptExecution(p -> remote(api::executeAsync, p), params, files).getExecutionId();
  }

  private String poll(String executionId) {
    DefaultApi api = api();
    RemoteGetAsyncExecutionResultsResponse response = interceptor(RemotePollingInterceptor.class,
        RemotePollingInterceptor::getKey, SERVICE_KEY).interceptPoll(id -> remote(api::getAsyncExecutionResults, id), executionId);
    JsonObject out = new JsonObject();
    out.addProperty("status", String.valueOf(response.getStatus()));
    if (response.getErrorMessage() != null) {
      out.addProperty("errorMessage", response.getErrorMessage());
    }
    JsonObject results = new JsonObject();
    if (response.getResults() != null) {
      response.getResults().forEach(r -> results.add(r.getName(), Values.toJson(API.typedValueToValue(r.getValue()))));
    }
    out.add("results", results);
    return out.toString();
  }

  private String exportDesignObject(String contents) {
    RdoWithAttachments exported = new RdoWithAttachments();
    exported.setRemoteIxDesignObject(designObject(contents));
    return interceptor(IxInterceptor.class, IxInterceptor::getKey, IX_KEY).interceptExport(() -> exported)
        .getRemoteIxDesignObject().getContents();
  }

  private String importDesignObject(String contents) throws Exception {
    AtomicReference<String> imported = new AtomicReference<>();
    interceptor(IxInterceptor.class, IxInterceptor::getKey, IX_KEY).interceptImport(() -> designObject(contents),
        Collections::emptyMap, (designObject, attachments) -> {
          imported.set(designObject.getContents());
          return new RemoteIxDesignObjectImportResponse();
        });
    return imported.get();
  }

  private static RemoteIxDesignObject designObject(String contents) {
    RemoteIxDesignObject designObject = new RemoteIxDesignObject();
    designObject.setContents(contents);
    return designObject;
  }

  // An input as a typed value; a JSON object or list (a structure, the entities) is given as its JSON text
  private static TypedValue typedValue(JsonElement json) {
    return json.isJsonObject() || json.isJsonArray() ? TypedValues.tvString(json.toString())
        : API.valueToTypedValue(Values.fromJson(json));
  }

  private DefaultApi api() {
    return context.getBean(Rs2ExecuteApiSupplier.class).getExecuteApi(SERVICE_KEY);
  }

  private <T> T interceptor(Class<T> type, Function<T, String> key, String wanted) {
    return context.getBeansOfType(type).values().stream().filter(i -> wanted.equals(key.apply(i))).findFirst()
        .orElseThrow(() -> new IllegalStateException("No " + type.getSimpleName() + " of key " + wanted));
  }

  private interface RemoteCall<A, R> {
    R call(A argument) throws ApiException;
  }

  // The remote service's failures reach the interceptors unchecked, with the API exception as their cause
  private static <A, R> R remote(RemoteCall<A, R> call, A argument) {
    try {
      return call.call(argument);
    } catch (ApiException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
