// Stand-in for the ML extraction service (the kvp.serviceUrl setting). POST /api/v1/extractions reads the
// posted PDF and answers its pages (MlPageReader); GET /api/v1/metadata answers the service's region and the
// regions where enhanced OCR (Textract) is supported. Settings: cloud.mlPort (default 8091), cloud.ml.region,
// cloud.ml.supportedRegions (comma-separated).
package com.talsatra.examplehost.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talsatra.examplehost.HostSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

final class MlServiceStandIn {
  private MlServiceStandIn() {
  }

  static HttpServer start() throws IOException {
    int port = Integer.parseInt(HostSettings.get("cloud.mlPort", "8091").trim());
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/v1/extractions", exchange -> answer(exchange, "POST", MlServiceStandIn::extract));
    server.createContext("/api/v1/metadata", exchange -> answer(exchange, "GET", request -> metadata()));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "ml-service-stand-in");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    return server;
  }

  private static String region() {
    return HostSettings.get("cloud.ml.region", "us-east-1").trim();
  }

  private static List<String> supportedRegions() {
    return Arrays.stream(HostSettings.get("cloud.ml.supportedRegions", "us-east-1,us-west-2,eu-west-1").split(","))
        .map(String::trim).filter(region -> !region.isEmpty()).collect(Collectors.toList());
  }

  private static JsonObject metadata() {
    JsonObject metadata = new JsonObject();
    metadata.addProperty("textract_region", region());
    JsonArray supported = new JsonArray();
    supportedRegions().forEach(supported::add);
    metadata.add("textract_supported_regions", supported);
    return metadata;
  }

  /** The request {document: base64 PDF, document_hash: its SHA-256, redirect_aws_region: optional}. */
  private static JsonObject extract(byte[] body) throws IOException {
    JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    if (!request.has("document") || !request.has("document_hash")) {
      throw new IllegalArgumentException("document and document_hash are required");
    }
    byte[] pdf = Base64.getDecoder().decode(request.get("document").getAsString());
    String hash = DigestUtils.sha256Hex(pdf);
    if (!hash.equals(request.get("document_hash").getAsString())) {
      throw new IllegalArgumentException("document_hash is not the SHA-256 of the document");
    }
    String redirect = request.has("redirect_aws_region") ? request.get("redirect_aws_region").getAsString() : null;
    if (redirect != null && !supportedRegions().contains(redirect)) {
      throw new IllegalArgumentException("Enhanced OCR is not supported in region " + redirect);
    }
    JsonObject response = new JsonObject();
    response.addProperty("document_hash", hash);
    // Both branches read the PDF's own text layer here with PDFBox and tabula. A redirect region
    // only changes the ocr_processed_by and ocr_processed_in values written on each page, whereas
    // the service itself would run enhanced OCR in that region.
    try (PDDocument document = PDDocument.load(pdf)) {
      // With a redirect region the pages go to the enhanced OCR there; else the text layer is read here.
      response.add("pages", MlPageReader.readPages(document, redirect == null ? "pdfplumber" : "textract",
          redirect == null ? region() : redirect));
    }
    System.err.println("ML service stand-in: extracted " + response.getAsJsonArray("pages").size() + " page(s) of "
        + hash + (redirect == null ? "" : " with enhanced OCR in " + redirect));
    return response;
  }

  private interface Handler {
    JsonObject handle(byte[] body) throws IOException;
  }

  private static void answer(HttpExchange exchange, String method, Handler handler) throws IOException {
    JsonObject answer;
    int status = 200;
    try (InputStream in = exchange.getRequestBody()) {
      byte[] body = in.readAllBytes();
      if (!method.equals(exchange.getRequestMethod())) {
        status = 405;
        answer = error(method + " only");
      } else {
        answer = handler.handle(body);
      }
    } catch (IOException | RuntimeException e) {
      status = e instanceof IOException ? 422 : 400;
      answer = error(e.getMessage());
    }
    byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  private static JsonObject error(String message) {
    JsonObject error = new JsonObject();
    error.addProperty("error", String.valueOf(message));
    return error;
  }
}
