// The example host: does the host platform's part and no more. It reads the settings file, builds the
// Spring context from DocumentUnderstandingSpringConfig, then reads commands, one per line, from
// standard input and prints each result:
//   upload PATH                                  stores a file as a document, prints its id
//   startDocExtraction DOCUMENT_ID [JSON_OPTIONS] starts a document extraction, prints its id
//   runCleanup                                   runs the folder cleanup task now (it also runs on a timer)
//   executeAiSkill, pollAiSkill, exportAiSkill, importAiSkill   the AI-skill commands (see AiSkillCommands)
//   NAME ARG...                                  evaluates a published function or reaction; each ARG is
//                                                a JSON literal ({"@type": "{ns}Name", ...} is a record,
//                                                {"@type": "{ns}Name?list", "items": [...]} a typed list)
//   quit
package com.talsatra.examplehost;

import com.appiancorp.common.config.LegacyServiceProvider;
import com.appiancorp.core.expr.EvalPath;
import com.appiancorp.core.expr.Id;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.core.expr.fn.Function;
import com.appiancorp.core.expr.fn.FunctionSupplier;
import com.appiancorp.core.expr.portable.Value;
import com.appiancorp.core.expr.reaction.ContextDependentReactionFunction;
import com.appiancorp.core.expr.reaction.ReactionFunction;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.knowledge.Document;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.talsatra.documentunderstanding.DocumentUnderstandingService;
import com.talsatra.documentunderstanding.DocumentUnderstandingSpringConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class ExampleHost implements AutoCloseable {
  private final AnnotationConfigApplicationContext context;
  private final Map<String, Function> functions = new HashMap<>();
  private final Map<String, Object> reactions = new HashMap<>();
  private final TalsatraScriptContext scriptContext = new TalsatraScriptContext(Locale.US);

  public ExampleHost(Path settingsFile) {
    if (settingsFile != null) {
      HostSettings.load(settingsFile);
    }
    context = new AnnotationConfigApplicationContext(DocumentUnderstandingSpringConfig.class);
    for (FunctionSupplier supplier : context.getBeansOfType(FunctionSupplier.class).values()) {
      for (Map.Entry<Id, Function> entry : supplier.getFunctions().entrySet()) {
        functions.put(entry.getKey().getName(), entry.getValue());
      }
    }
    context.getBeansOfType(ReactionFunction.class).values().forEach(r -> reactions.put(r.getKey(), r));
    context.getBeansOfType(ContextDependentReactionFunction.class).values().forEach(r -> reactions.put(r.getKey(), r));
    CleanupTimer.start(context);
  }

  public AnnotationConfigApplicationContext getContext() {
    return context;
  }

  /** Evaluates a published function or reaction by name. */
  public Value evaluate(String name, Value... args) {
    Function function = functions.get(name);
    if (function != null) {
      return function.eval(new EvalPath(name), args, scriptContext);
    }
    Object reaction = reactions.get(name);
    if (reaction instanceof ContextDependentReactionFunction) {
      return ((ContextDependentReactionFunction) reaction).activate(args, scriptContext);
    } else if (reaction instanceof ReactionFunction) {
      return ((ReactionFunction) reaction).activate(args);
    }
    throw new IllegalArgumentException("No function or reaction named " + name);
  }

  /** Runs one command line and gives what it prints. */
  public String execute(String line) throws Exception {
    String trimmed = line.trim();
    int space = trimmed.indexOf(' ');
    String command = space < 0 ? trimmed : trimmed.substring(0, space);
    String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
    switch (command) {
      case "upload":
        return String.valueOf(upload(Paths.get(rest)));
      case "startDocExtraction":
        List<JsonElement> startArgs = parseArgs(rest);
        Map<String, String> options = new LinkedHashMap<>();
        if (startArgs.size() > 1) {
          startArgs.get(1).getAsJsonObject().entrySet().forEach(e -> options.put(e.getKey(), e.getValue().getAsString()));
        }
        return String.valueOf(context.getBean(DocumentUnderstandingService.class)
            .addJob(startArgs.get(0).getAsLong(), options));
      case "runCleanup":
        return CleanupTimer.runNow(context);
      case "executeAiSkill":
      case "pollAiSkill":
      case "exportAiSkill":
      case "importAiSkill":
        return new AiSkillCommands(context).run(command, parseArgs(rest));
      default:
        List<Value> args = new ArrayList<>();
        for (JsonElement arg : parseArgs(rest)) {
          args.add(Values.fromJson(arg));
        }
        return Values.toJson(evaluate(command, args.toArray(new Value[0]))).toString();
    }
  }

  public Long upload(Path file) throws Exception {
    String fileName = file.getFileName().toString();
    int dot = fileName.lastIndexOf('.');
    Document document = new Document(ContentConstants.KNOWLEDGE_ROOT, dot < 0 ? fileName : fileName.substring(0, dot),
        dot < 0 ? "" : fileName.substring(dot + 1));
    try (InputStream in = Files.newInputStream(file)) {
      return context.getBean(LegacyServiceProvider.class).getExtendedContentService().upload(document, in);
    }
  }

  private static List<JsonElement> parseArgs(String text) throws Exception {
    List<JsonElement> args = new ArrayList<>();
    if (text.isEmpty()) {
      return args;
    }
    JsonReader reader = new JsonReader(new StringReader(text));
    reader.setLenient(true);
    while (reader.peek() != JsonToken.END_DOCUMENT) {
      args.add(JsonParser.parseReader(reader));
    }
    return args;
  }

  @Override
  public void close() {
    context.close();
  }

  public static void main(String[] args) throws Exception {
    PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    try (ExampleHost host = new ExampleHost(args.length > 0 ? Paths.get(args[0]) : null)) {
      out.println("ready");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      String line;
      while ((line = in.readLine()) != null) {
        if (line.trim().isEmpty() || line.trim().startsWith("#")) {
          continue;
        }
        if ("quit".equals(line.trim())) {
          break;
        }
        try {
          out.println(host.execute(line));
        } catch (Exception e) {
          Throwable cause = e;
          while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
          }
          out.println("error: " + cause.getMessage());
        }
      }
    }
    // The module's worker pools are not daemon threads; the host ends them with the program.
    System.exit(0);
  }
}
