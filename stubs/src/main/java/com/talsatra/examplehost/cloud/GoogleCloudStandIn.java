// Stand-in for Google's OAuth token server, Cloud Storage and Document AI (v1beta2, v1beta3 and v1), reached
// through the HTTP proxy that the host's proxy settings name: the proxy (port cloud.proxyPort) answers
// CONNECT to *.googleapis.com by tunnelling to an HTTPS server of this process whose certificate is
// cloud.google.keyStore's, and requests are routed by their Host header. Tokens are given for a JWT signed
// with a service-account key whose certificate (alias = key id, CN = account email) is in
// cloud.google.accountKeyStore; the buckets of cloud.google.buckets exist. Objects, processors and
// operations are kept in memory; an operation is done cloud.google.operationSeconds after it starts.
package com.talsatra.examplehost.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talsatra.examplehost.HostSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.ldap.LdapName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GoogleCloudStandIn {
  private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
  private static final String JWT_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
  private static final Pattern UPLOAD = Pattern.compile("/upload/storage/v1/b/([^/]+)/o");
  private static final Pattern OBJECTS = Pattern.compile("/(?:storage|download/storage)/v1/b/([^/]+)/o(?:/(.+))?");
  private static final Pattern BATCH_V1BETA2 = Pattern.compile("/v1beta2/projects/([^/]+)/locations/([^/]+)/documents:batchProcess");
  private static final Pattern BATCH = Pattern.compile("/(v1|v1beta3)/projects/([^/]+)/locations/([^/]+)/processors/([^/]+):batchProcess");
  private static final Pattern OPERATION = Pattern.compile("/v1[a-z0-9]*/projects/([^/]+)(?:/locations/[^/]+)?/operations/([^/]+)");
  private static final Pattern PROCESSORS = Pattern.compile("/v1/projects/([^/]+)/locations/([^/]+)/processors");
  private static final Pattern GS_URI = Pattern.compile("gs://([^/]+)/(.*)");

  private final SecureRandom random = new SecureRandom();
  private final ExecutorService threads = Executors.newCachedThreadPool(GoogleCloudStandIn::daemon);
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(GoogleCloudStandIn::daemon);
  private final Map<String, X509Certificate> accountKeys = new HashMap<>();
  private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
  private final Map<String, NavigableMap<String, StoredObject>> buckets = new ConcurrentHashMap<>();
  private final Map<String, Map<String, JsonObject>> processors = new ConcurrentHashMap<>();
  private final Map<String, JsonObject> operations = new ConcurrentHashMap<>();

  private record StoredObject(byte[] data, String contentType, long generation, Instant created) {
  }

  /** Starts the HTTPS server and the proxy in front of it. */
  public static void start() throws Exception {
    new GoogleCloudStandIn();
  }

  private GoogleCloudStandIn() throws Exception {
    char[] password = HostSettings.get("cloud.google.keyStorePassword", "changeit").toCharArray();
    KeyStore accounts = KeyStore.getInstance(new File(HostSettings.get("cloud.google.accountKeyStore", "target/cloud/service-account.p12")), password);
    for (String alias : Collections.list(accounts.aliases())) {
      accountKeys.put(alias, (X509Certificate) accounts.getCertificate(alias));
    }
    for (String bucket : HostSettings.get("cloud.google.buckets", "").split(",")) {
      if (!bucket.isBlank()) {
        buckets.put(bucket.trim(), new ConcurrentSkipListMap<>());
      }
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File(HostSettings.get("cloud.google.keyStore", "target/cloud/googleapis.p12")), password), password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(threads);
    server.createContext("/", this::handle);
    server.start();
    ServerSocket proxy = new ServerSocket(Integer.parseInt(HostSettings.get("cloud.proxyPort", "8092").trim()), 50, InetAddress.getLoopbackAddress());
    threads.execute(() -> acceptTunnels(proxy, server.getAddress().getPort()));
  }

  private static Thread daemon(Runnable runnable) {
    Thread thread = new Thread(runnable, "google-stand-in");
    thread.setDaemon(true);
    return thread;
  }

  // The proxy: CONNECT host:443 to a Google host is tunnelled to the HTTPS server
  private void acceptTunnels(ServerSocket proxy, int httpsPort) {
    while (true) {
      try {
        Socket client = proxy.accept();
        threads.execute(() -> tunnel(client, httpsPort));
      } catch (IOException e) {
        return;
      }
    }
  }

  private void tunnel(Socket client, int httpsPort) {
    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
      InputStream in = client.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) {
          return;
        }
        head.append((char) b);
      }
      String[] requestLine = head.toString().split("\r\n", 2)[0].split(" ");
      OutputStream out = client.getOutputStream();
      if (!"CONNECT".equals(requestLine[0]) || !requestLine[1].matches("[a-z0-9.-]+\\.googleapis\\.com:443")) {
        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      threads.execute(() -> pump(server, client));
      pump(client, server);
    } catch (IOException e) {
      // the client or the server closed the tunnel
    }
  }

  private static void pump(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // the other side is gone
    }
  }

  // The HTTPS server: routing by host and path
  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getRawPath();
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String method = exchange.getRequestMethod();
      if (host.equals("oauth2.googleapis.com") && path.equals("/token") && method.equals("POST")) {
        token(exchange);
        return;
      }
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      Instant expiry = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
      // Any current token is accepted for every bucket, object, processor and operation here,
      // whereas the real services also check the token's scopes and the account's IAM permissions.
      if (expiry == null || expiry.isBefore(Instant.now())) {
        error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials. Expected OAuth 2 access token.");
        return;
      }
      Matcher m;
      if (host.equals("www.googleapis.com") && (m = UPLOAD.matcher(path)).matches() && method.equals("POST")) {
        upload(exchange, decode(m.group(1)), query);
      } else if (host.matches("(www|storage)\\.googleapis\\.com") && (m = OBJECTS.matcher(path)).matches() && method.equals("GET")) {
        objects(exchange, decode(m.group(1)), m.group(2) == null ? null : decode(m.group(2)), path.startsWith("/download") ? "media" : query.get("alt"), query);
      } else if (!host.endsWith("-documentai.googleapis.com")) {
        error(exchange, 404, "NOT_FOUND", "Not found: " + host + path);
      } else if ((m = BATCH_V1BETA2.matcher(path)).matches() && method.equals("POST")) {
        batchProcessV1beta2(exchange, m.group(1), m.group(2), body(exchange));
      } else if ((m = BATCH.matcher(path)).matches() && method.equals("POST")) {
        batchProcess(exchange, m.group(1), m.group(2), m.group(3), m.group(4), body(exchange));
      } else if ((m = OPERATION.matcher(path)).matches() && method.equals("GET")) {
        JsonObject operation = operations.get(decode(m.group(2)));
        if (operation == null || !operation.get("name").getAsString().startsWith("projects/" + decode(m.group(1)) + "/")) {
          error(exchange, 404, "NOT_FOUND", "Operation not found.");
        } else {
          synchronized (operation) {
            send(exchange, 200, operation.deepCopy());
          }
        }
      } else if ((m = PROCESSORS.matcher(path)).matches()) {
        processors(exchange, method, decode(m.group(1)), decode(m.group(2)), query);
      } else {
        error(exchange, 404, "NOT_FOUND", "Not found: " + path);
      }
    } catch (RuntimeException e) {
      error(exchange, 400, "INVALID_ARGUMENT", "Invalid request: " + e);
    }
  }

  // OAuth: the service account's JWT bearer grant
  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String refusal = refusal(form);
    if (refusal != null) {
      JsonObject answer = new JsonObject();
      answer.addProperty("error", "invalid_grant");
      answer.addProperty("error_description", refusal);
      send(exchange, 400, answer);
      return;
    }
    String token = "ya29." + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    tokens.values().removeIf(expiry -> expiry.isBefore(Instant.now()));
    tokens.put(token, Instant.now().plusSeconds(3600));
    JsonObject answer = new JsonObject();
    answer.addProperty("access_token", token);
    answer.addProperty("expires_in", 3599);
    answer.addProperty("token_type", "Bearer");
    send(exchange, 200, answer);
  }

  /** Why the token request is refused, or null when its JWT is signed by a known key of its issuer and is current. */
  private String refusal(Map<String, String> form) {
    String[] jwt = form.getOrDefault("assertion", "").split("\\.");
    if (!JWT_GRANT.equals(form.get("grant_type")) || jwt.length != 3) {
      return "Invalid grant: a signed JWT assertion is required.";
    }
    try {
      Base64.Decoder base64 = Base64.getUrlDecoder();
      JsonObject header = JsonParser.parseString(new String(base64.decode(jwt[0]), StandardCharsets.UTF_8)).getAsJsonObject();
      JsonObject claims = JsonParser.parseString(new String(base64.decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
      X509Certificate certificate = accountKeys.get(header.get("kid").getAsString());
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(certificate.getPublicKey());
      signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
      if (!"RS256".equals(header.get("alg").getAsString()) || !signature.verify(base64.decode(jwt[2]))) {
        return "Invalid JWT Signature.";
      }
      String email = new LdapName(certificate.getSubjectX500Principal().getName()).getRdn(0).getValue().toString();
      if (!email.equals(claims.get("iss").getAsString()) || !TOKEN_URI.equals(claims.get("aud").getAsString())) {
        return "Invalid JWT: the issuer or the audience is not the key's.";
      }
      // Only an expired or future-dated JWT is refused here, whereas Google's token server also
      // refuses an assertion whose exp is more than one hour after its iat.
      long now = Instant.now().getEpochSecond();
      return claims.get("exp").getAsLong() < now || claims.get("iat").getAsLong() > now + 300
          ? "Invalid JWT: Token must be a short-lived token." : null;
    } catch (Exception e) {
      return "Invalid JWT Signature.";
    }
  }

  // Cloud Storage JSON API
  private void upload(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
    NavigableMap<String, StoredObject> objects = bucket(exchange, bucket);
    if (objects == null) {
      return;
    }
    // Only simple media uploads are accepted here, whereas the Cloud Storage JSON API also accepts
    // uploadType=multipart and uploadType=resumable.
    if (!"media".equals(query.get("uploadType")) || query.get("name") == null) {
      error(exchange, 400, "INVALID_ARGUMENT", "uploadType=media and a name are required.");
      return;
    }
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    StoredObject object = store(objects, query.get("name"), exchange.getRequestBody().readAllBytes(), contentType == null ? "application/octet-stream" : contentType);
    send(exchange, 200, resource(bucket, query.get("name"), object));
  }

  private void objects(HttpExchange exchange, String bucket, String name, String alt, Map<String, String> query) throws IOException {
    NavigableMap<String, StoredObject> objects = bucket(exchange, bucket);
    if (objects == null) {
      return;
    }
    if (name == null) {
      String prefix = query.getOrDefault("prefix", "");
      String delimiter = query.get("delimiter");
      JsonObject list = new JsonObject();
      list.addProperty("kind", "storage#objects");
      JsonArray items = new JsonArray();
      JsonArray prefixes = new JsonArray();
      // The whole matching listing is returned at once, so maxResults and pageToken are ignored
      // and no nextPageToken is given, whereas Cloud Storage pages its object listings.
      objects.tailMap(prefix).entrySet().stream().takeWhile(e -> e.getKey().startsWith(prefix)).forEach(e -> {
        int cut = delimiter == null ? -1 : e.getKey().indexOf(delimiter, prefix.length());
        if (cut < 0) {
          items.add(resource(bucket, e.getKey(), e.getValue()));
        } else if (!prefixes.contains(new JsonPrimitive(e.getKey().substring(0, cut + 1)))) {
          prefixes.add(e.getKey().substring(0, cut + 1));
        }
      });
      // Cloud Storage leaves out empty lists
      if (!items.isEmpty()) {
        list.add("items", items);
      }
      if (!prefixes.isEmpty()) {
        list.add("prefixes", prefixes);
      }
      send(exchange, 200, list);
      return;
    }
    // Only the latest object is kept and any generation query parameter is ignored, even the one
    // that mediaLink itself carries, whereas Cloud Storage honours it.
    StoredObject object = objects.get(name);
    if (object == null) {
      error(exchange, 404, "NOT_FOUND", "No such object: " + bucket + "/" + name);
    } else if ("media".equals(alt)) {
      exchange.getResponseHeaders().set("Content-Type", object.contentType());
      exchange.sendResponseHeaders(200, object.data().length);
      exchange.getResponseBody().write(object.data());
    } else {
      send(exchange, 200, resource(bucket, name, object));
    }
  }

  private NavigableMap<String, StoredObject> bucket(HttpExchange exchange, String bucket) throws IOException {
    NavigableMap<String, StoredObject> objects = buckets.get(bucket);
    if (objects == null) {
      error(exchange, 404, "NOT_FOUND", "The specified bucket does not exist.");
    }
    return objects;
  }

  private StoredObject store(NavigableMap<String, StoredObject> objects, String name, byte[] data, String contentType) {
    StoredObject object = new StoredObject(data, contentType, Instant.now().toEpochMilli() * 1000 + random.nextInt(1000), Instant.now());
    objects.put(name, object);
    return object;
  }

  /**
   * The resource has no md5Hash, crc32c or etag, which Cloud Storage includes in its object
   * resources.
   */
  private static JsonObject resource(String bucket, String name, StoredObject object) {
    String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    JsonObject resource = new JsonObject();
    resource.addProperty("kind", "storage#object");
    resource.addProperty("id", bucket + "/" + name + "/" + object.generation());
    resource.addProperty("selfLink", "https://www.googleapis.com/storage/v1/b/" + bucket + "/o/" + encoded);
    resource.addProperty("mediaLink", "https://storage.googleapis.com/download/storage/v1/b/" + bucket + "/o/" + encoded
        + "?generation=" + object.generation() + "&alt=media");
    resource.addProperty("name", name);
    resource.addProperty("bucket", bucket);
    resource.addProperty("generation", String.valueOf(object.generation()));
    resource.addProperty("contentType", object.contentType());
    resource.addProperty("size", String.valueOf(object.data().length));
    resource.addProperty("timeCreated", object.created().toString());
    resource.addProperty("updated", object.created().toString());
    return resource;
  }

  // Document AI: batch processing
  /** v1beta2 documents:batchProcess: each request names its document and its output prefix. */
  private void batchProcessV1beta2(HttpExchange exchange, String project, String location, JsonObject body) throws IOException {
    Map<String, String> outputs = new LinkedHashMap<>();
    for (JsonElement request : body.getAsJsonArray("requests")) {
      JsonObject r = request.getAsJsonObject();
      outputs.put(r.getAsJsonObject("inputConfig").getAsJsonObject("gcsSource").get("uri").getAsString(),
          r.getAsJsonObject("outputConfig").getAsJsonObject("gcsDestination").get("uri").getAsString());
    }
    JsonObject first = body.getAsJsonArray("requests").get(0).getAsJsonObject().getAsJsonObject("outputConfig");
    // The first request's pagesPerShard is applied to every document, whereas in v1beta2 each
    // request's outputConfig carries its own pagesPerShard.
    int pagesPerShard = first.has("pagesPerShard") ? first.get("pagesPerShard").getAsInt() : 0;
    send(exchange, 200, startOperation(project, location, "v1beta2", outputs, pagesPerShard));
  }

  /** v1 and v1beta3 processors/ID:batchProcess: results go under OUTPUT/OPERATION_ID/INDEX/NAME-SHARD.json. */
  private void batchProcess(HttpExchange exchange, String version, String project, String location, String processorId,
      JsonObject body) throws IOException {
    JsonObject processor = processors.getOrDefault(project + "/" + location, Map.of()).get(decode(processorId));
    if (processor == null || !"ENABLED".equals(processor.get("state").getAsString())) {
      error(exchange, 404, "NOT_FOUND", "Processor not found or not enabled: " + processorId);
      return;
    }
    List<String> inputs = new ArrayList<>();
    String output;
    // Only an explicit gcsDocuments list is read for v1, whereas Document AI v1 also accepts a
    // gcsPrefix that selects every document under a prefix.
    if ("v1".equals(version)) {
      body.getAsJsonObject("inputDocuments").getAsJsonObject("gcsDocuments").getAsJsonArray("documents")
          .forEach(d -> inputs.add(d.getAsJsonObject().get("gcsUri").getAsString()));
      output = body.getAsJsonObject("documentOutputConfig").getAsJsonObject("gcsOutputConfig").get("gcsUri").getAsString();
    } else {
      body.getAsJsonArray("inputConfigs").forEach(c -> inputs.add(c.getAsJsonObject().get("gcsSource").getAsString()));
      output = body.getAsJsonObject("outputConfig").get("gcsDestination").getAsString();
    }
    String operationId = newId();
    Map<String, String> outputs = new LinkedHashMap<>();
    for (int i = 0; i < inputs.size(); i++) {
      String file = inputs.get(i).substring(inputs.get(i).lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
      outputs.put(inputs.get(i), (output.endsWith("/") ? output : output + "/") + operationId + "/" + i + "/" + file + "-");
    }
    send(exchange, 200, startOperation(project, location, version, operationId, outputs, 0));
  }

  private JsonObject startOperation(String project, String location, String version, Map<String, String> outputs, int pagesPerShard) {
    Map<String, String> prefixes = new LinkedHashMap<>();
    outputs.forEach((input, output) -> prefixes.put(input, output + "output-page-"));
    return startOperation(project, location, version, newId(), prefixes, pagesPerShard);
  }

  /** Starts an operation that, after the delay, writes each input's shards (OUTPUT_PREFIX + ... + .json). */
  private JsonObject startOperation(String project, String location, String version, String id, Map<String, String> outputs,
      int pagesPerShard) {
    JsonObject operation = new JsonObject();
    operation.addProperty("name", "projects/" + project + "/locations/" + location + "/operations/" + id);
    JsonObject metadata = new JsonObject();
    // The metadata here holds only state and times, with no individualProcessStatuses, which
    // Document AI's BatchProcessMetadata uses to give each input's status and output destination.
    metadata.addProperty("@type", "type.googleapis.com/google.cloud.documentai." + version + ".BatchProcessMetadata");
    metadata.addProperty("state", "RUNNING");
    metadata.addProperty("createTime", Instant.now().toString());
    operation.add("metadata", metadata);
    JsonObject started = operation.deepCopy();
    operations.put(id, operation);
    scheduler.schedule(() -> finish(operation, outputs, pagesPerShard),
        Long.parseLong(HostSettings.get("cloud.google.operationSeconds", "2").trim()), TimeUnit.SECONDS);
    return started;
  }

  private void finish(JsonObject operation, Map<String, String> outputs, int pagesPerShard) {
    String error = null;
    try {
      for (Map.Entry<String, String> output : outputs.entrySet()) {
        Matcher input = GS_URI.matcher(output.getKey());
        Matcher destination = GS_URI.matcher(output.getValue());
        StoredObject source = input.matches() && buckets.containsKey(input.group(1)) ? buckets.get(input.group(1)).get(input.group(2)) : null;
        if (source == null || !destination.matches() || !buckets.containsKey(destination.group(1))) {
          // Any unreadable input or unknown output bucket fails the whole operation with a single
          // error, and documents written before it stay in storage.
          throw new IllegalArgumentException("Unable to read " + output.getKey() + " or to write " + output.getValue());
        }
        List<DocumentAiOutput.Shard> shards = DocumentAiOutput.shards(source.data(), pagesPerShard);
        for (int s = 0; s < shards.size(); s++) {
          // v1beta2 names a shard by its pages, v1 and v1beta3 by its index
          DocumentAiOutput.Shard shard = shards.get(s);
          String name = destination.group(2) + (destination.group(2).endsWith("output-page-")
              ? shard.firstPage() + "-to-" + shard.lastPage() : String.valueOf(s)) + ".json";
          store(buckets.get(destination.group(1)), name, shard.json().getBytes(StandardCharsets.UTF_8), "application/json");
        }
      }
    } catch (Exception e) {
      error = "Failed to process the documents: " + e.getMessage();
    }
    synchronized (operation) {
      JsonObject metadata = operation.getAsJsonObject("metadata");
      metadata.addProperty("state", error == null ? "SUCCEEDED" : "FAILED");
      metadata.addProperty("updateTime", Instant.now().toString());
      if (error == null) {
        JsonObject response = new JsonObject();
        response.addProperty("@type", metadata.get("@type").getAsString().replace("Metadata", "Response"));
        operation.add("response", response);
      } else {
        operation.add("error", status(3, "INVALID_ARGUMENT", error));
      }
      operation.addProperty("done", true);
    }
  }

  // Document AI: processors of a project's location
  private void processors(HttpExchange exchange, String method, String project, String location, Map<String, String> query)
      throws IOException {
    // Listed in the order of their creation
    Map<String, JsonObject> located = processors.computeIfAbsent(project + "/" + location, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    if (method.equals("POST")) {
      JsonObject request = body(exchange);
      String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
      JsonObject processor = new JsonObject();
      processor.addProperty("name", "projects/" + project + "/locations/" + location + "/processors/" + id);
      processor.addProperty("type", request.get("type").getAsString());
      processor.addProperty("displayName", request.get("displayName").getAsString());
      processor.addProperty("state", "ENABLED");
      processor.addProperty("processEndpoint", "https://" + location + "-documentai.googleapis.com/v1/" + processor.get("name").getAsString() + ":process");
      processor.addProperty("createTime", Instant.now().toString());
      located.put(id, processor);
      send(exchange, 200, processor);
      return;
    }
    int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "20"));
    int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
    List<JsonObject> all;
    synchronized (located) {
      all = List.copyOf(located.values());
    }
    JsonObject list = new JsonObject();
    if (from < all.size()) {
      JsonArray page = new JsonArray();
      all.subList(from, Math.min(all.size(), from + pageSize)).forEach(page::add);
      list.add("processors", page);
    }
    if (from + pageSize < all.size()) {
      list.addProperty("nextPageToken", String.valueOf(from + pageSize));
    }
    send(exchange, 200, list);
  }

  // Helpers
  private String newId() {
    return Long.toUnsignedString(random.nextLong());
  }

  private static JsonObject body(HttpExchange exchange) throws IOException {
    return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> parameters = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] parts = pair.split("=", 2);
        parameters.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
      }
    }
    return parameters;
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  private static JsonObject status(int code, String status, String message) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    error.addProperty("status", status);
    return error;
  }

  /** Google's error answer: {"error": {code, message, errors: [{message, domain, reason}], status}}. */
  private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
    JsonObject error = status(code, status, message);
    JsonObject detail = new JsonObject();
    detail.addProperty("message", message);
    detail.addProperty("domain", "global");
    detail.addProperty("reason", code == 404 ? "notFound" : code == 401 ? "authError" : "invalid");
    JsonArray errors = new JsonArray();
    errors.add(detail);
    error.add("errors", errors);
    JsonObject answer = new JsonObject();
    answer.add("error", error);
    send(exchange, code, answer);
  }

  private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
    byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
