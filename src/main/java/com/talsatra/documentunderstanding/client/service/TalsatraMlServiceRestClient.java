/*
 * Turns a DocumentExtractionRequest into one JSON POST and runs it on the HTTP client pool
 * reserved for Talsatra ML. The body carries the document as Base64 and its SHA-256 hex digest.
 * When a feature toggle is on and a region is set, it also carries the region to redirect to.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.client.HttpClientFunction;
import com.talsatra.documentunderstanding.client.InternalHttpClient;
import com.talsatra.documentunderstanding.client.PoolType;
import com.talsatra.documentunderstanding.common.DocumentExtractionFeatureToggles;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class TalsatraMlServiceRestClient {
    private static final String DOCUMENT_KEY = "document";
    private static final String DOCUMENT_HASH_KEY = "document_hash";
    private static final String REDIRECT_AWS_REGION_KEY = "redirect_aws_region";

    private final InternalHttpClient httpClient;
    private final DocumentExtractionFeatureToggles documentExtractionFeatureToggles;

    public TalsatraMlServiceRestClient(HttpClientFunction httpClientFunction, DocumentExtractionFeatureToggles documentExtractionFeatureToggles) {
        // The client is created once, here, and shared by every later call.
        this.httpClient = httpClientFunction.newHttpClient(PoolType.TALSATRA_ML);
        this.documentExtractionFeatureToggles = documentExtractionFeatureToggles;
    }

    public HttpResponse executePost(DocumentExtractionRequest request) throws IOException {
        HttpPost postRequest = new HttpPost(request.getDocumentExtractionUrl());
        // Loads the whole document into memory; Base64 then grows it by a third, so 300 bytes
        // become 400 characters.
        byte[] fileContent = IOUtils.toByteArray(request.getDocument());
        JsonObject json = new JsonObject();
        json.addProperty(DOCUMENT_KEY, Base64.getEncoder().encodeToString(fileContent));
        // Both conditions must hold: with the toggle off, a configured region is left out of the
        // body.
        if (documentExtractionFeatureToggles.isTalsatraMlTextractOcrEnabled() && request.getRedirectAwsRegion() != null) {
            json.addProperty(REDIRECT_AWS_REGION_KEY, request.getRedirectAwsRegion());
        }
        // Hashed from the raw bytes, not from the Base64 text.
        json.addProperty(DOCUMENT_HASH_KEY, computeSHA256(fileContent));

        String jsonString = json.toString();
        StringEntity body = new StringEntity(jsonString);
        postRequest.setEntity(body);
        postRequest.setHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());

        // Counts the characters of the JSON text, which is about four thirds of the document size
        // plus the other fields.
        ProductMetricsAggregatedDataCollector.recordData("documentExtraction.execution.startDocExtraction.talsatra.kvp.predict.request.contentLength", jsonString.length());
        return httpClient.execute(postRequest);
    }

    private String computeSHA256(byte[] bytes) {
        return DigestUtils.sha256Hex(bytes);
    }
}
