/*
 * Builds the DocumentUnderstandingClient for a vendor. Google vendors get a new client on each
 * call, wired with a Google configuration, a vision client and a storage client each on their own
 * HTTP pool type, and a version-specific response interpreter; the Talsatra OCR client is also
 * created fresh, while the ML service client is one injected instance. A separate entry point
 * builds a Google V1 client from credentials supplied in a map, for connection tests.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.client.appianocr.TalsatraOcrClient;
import com.talsatra.documentunderstanding.client.google.GoogleStorageClient;
import com.talsatra.documentunderstanding.client.google.GoogleVisionClient;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.GoogleV1Client;
import com.talsatra.documentunderstanding.client.google.v1.V1ResultsValidator;
import com.talsatra.documentunderstanding.client.google.v1.processor.CoreProcessorIdResolverFactory;
import com.talsatra.documentunderstanding.client.google.v1beta2.GoogleV1Beta2Client;
import com.talsatra.documentunderstanding.client.google.v1beta3.Beta3ResultsValidator;
import com.talsatra.documentunderstanding.client.google.v1beta3.GoogleResponseToOcrResult;
import com.talsatra.documentunderstanding.client.google.v1beta3.GoogleStorageClientImpl;
import com.talsatra.documentunderstanding.client.google.v1beta3.GoogleV1Beta3Client;
import com.talsatra.documentunderstanding.client.google.v1beta3.GoogleVisionClientImpl;
import com.talsatra.documentunderstanding.client.service.TalsatraMlServiceClient;
import com.talsatra.documentunderstanding.common.DocumentExtractionLimitsConfiguration;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingContentServiceAdapter;
import com.talsatra.documentunderstanding.common.DocumentUnderstandingLocalizer;
import com.talsatra.documentunderstanding.configuration.ExternalServiceConfiguration;
import com.talsatra.documentunderstanding.configuration.ExternalServiceConfigurationAdapter;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;
import com.talsatra.documentunderstanding.google.ProcessorIdResolver;
import com.appiancorp.documentunderstanding.persistence.Vendor;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class DocumentUnderstandingClientProvider {
    private static final Logger LOG = Logger.getLogger(DocumentUnderstandingClientProvider.class);

    /**
     * Handed to the OCR client, every Google interpreter, every storage client and every Google
     * client.
     */
    private final DocumentUnderstandingContentServiceAdapter contentServiceAdapter;
    private final ExternalServiceConfigurationAdapter externalServiceConfigurationAdapter;
    /**
     * Called once per vision or storage client with a PoolType, so each Google API version and
     * role uses a distinct pool and metric label.
     */
    private final HttpClientFunction httpClientFunction;
    /**
     * get() is called separately for the vision and storage clients of each build.
     */
    private final Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier;
    /**
     * Passed only to the v1beta2 storage client.
     */
    private final DocumentExtractionLimitsConfiguration extractionLimitsConfig;
    /**
     * Handed to each Google client, not to the interpreters.
     */
    private final DocumentUnderstandingLocalizer documentUnderstandingLocalizer;
    /**
     * Returned as-is for TALSATRA_ML, so every caller shares this instance.
     */
    private final TalsatraMlServiceClient talsatraMlServiceClient;
    /**
     * Validators for the v1beta3 and v1 interpreters respectively; the v1beta2 interpreter takes
     * none.
     */
    private final Beta3ResultsValidator beta3ResultsValidator;
    private final V1ResultsValidator v1ResultsValidator;
    /**
     * Turns a GoogleConfiguration into the ProcessorIdResolver that only the V1 client receives.
     */
    private final CoreProcessorIdResolverFactory processorIdResolverFactory;

    public DocumentUnderstandingClientProvider(
            DocumentUnderstandingContentServiceAdapter contentServiceAdapter,
            ExternalServiceConfigurationAdapter externalServiceConfigurationAdapter,
            HttpClientFunction httpClientFunction,
            Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier,
            DocumentExtractionLimitsConfiguration extractionLimitsConfig,
            DocumentUnderstandingLocalizer documentUnderstandingLocalizer,
            TalsatraMlServiceClient talsatraMlServiceClient,
            Beta3ResultsValidator resultsValidator,
            V1ResultsValidator v1ResultsValidator,
            CoreProcessorIdResolverFactory processorIdResolverFactory) {
        this.contentServiceAdapter = contentServiceAdapter;
        this.externalServiceConfigurationAdapter = externalServiceConfigurationAdapter;
        this.httpClientFunction = httpClientFunction;
        this.scopedCredentialsGeneratorSupplier = scopedCredentialsGeneratorSupplier;
        this.extractionLimitsConfig = extractionLimitsConfig;
        this.documentUnderstandingLocalizer = documentUnderstandingLocalizer;
        this.talsatraMlServiceClient = talsatraMlServiceClient;
        beta3ResultsValidator = resultsValidator;
        this.v1ResultsValidator = v1ResultsValidator;
        this.processorIdResolverFactory = processorIdResolverFactory;
    }

    /**
     * Builds a Google V1 client from the configuration the adapter derives from the supplied map,
     * not from getConfiguration(); the cast assumes the adapter returns a GoogleConfiguration, and
     * any other type ends in a ClassCastException.
     */
    public DocumentUnderstandingClient getForTestingConnection(
            Map<String, String> adminConsoleConfiguration) throws DocExtractionGenericException {
        ExternalServiceConfiguration configWithUserProvidedCredentials =
                this.externalServiceConfigurationAdapter.getConfigurationFromUserProvidedCredentials(adminConsoleConfiguration);
        return getGoogleClientV1((GoogleConfiguration) configWithUserProvidedCredentials);
    }

    /**
     * Vendors not listed fall to the default branch and get a v1beta2 client; a null vendor throws
     * NullPointerException from the switch. Each Google case reads the stored configuration again
     * on every call.
     */
    public DocumentUnderstandingClient get(Vendor vendor) throws DocExtractionGenericException {
        switch (vendor) {
            case TALSATRA:
                return getTalsatraOcrClient();
            case TALSATRA_ML:
                return talsatraMlServiceClient;
            case GOOGLE_V1BETA3:
                return getGoogleClientV1Beta3();
            case GOOGLE_V1:
                return getGoogleClientV1();
            default:
                return getGoogleBetaV2Client();
        }
    }

    /**
     * A new OCR client per call, needing only the content adapter.
     */
    private DocumentUnderstandingClient getTalsatraOcrClient() {
        return new TalsatraOcrClient(contentServiceAdapter);
    }

    /**
     * Reads and type-checks the stored configuration, then delegates to the overload; the same
     * pattern repeats for V1 and v1beta2.
     */
    private DocumentUnderstandingClient getGoogleClientV1Beta3() throws DocExtractionGenericException {
        GoogleConfiguration googleConfiguration = getGoogleConfiguration();
        return getGoogleClientV1Beta3(googleConfiguration);
    }

    /**
     * Uses the v1beta3 interpreter with the beta3 validator and the v1beta3 vision and storage
     * pool types; no processor id resolver is involved at this version.
     */
    private DocumentUnderstandingClient getGoogleClientV1Beta3(GoogleConfiguration configuration) {
        DocumentUnderstandingResponseToOcrResult interpreter =
                new GoogleResponseToOcrResult(contentServiceAdapter, beta3ResultsValidator);
        // Asks httpClientFunction for an HTTP client on every build rather than holding one in a
        // field.
        GoogleVisionClient visionClient = new GoogleVisionClientImpl(configuration, httpClientFunction.newHttpClient(PoolType.GOOGLE_V1BETA3_VISION), scopedCredentialsGeneratorSupplier.get());
        GoogleStorageClient storageClient = new GoogleStorageClientImpl(contentServiceAdapter, configuration, httpClientFunction.newHttpClient(PoolType.GOOGLE_V1BETA3_STORAGE), scopedCredentialsGeneratorSupplier.get());

        // Combines the interpreter and both API clients with the same content adapter and
        // configuration they were built from.
        return new GoogleV1Beta3Client(contentServiceAdapter, interpreter, configuration, documentUnderstandingLocalizer, visionClient, storageClient);
    }

    private DocumentUnderstandingClient getGoogleClientV1() throws DocExtractionGenericException {
        GoogleConfiguration googleConfiguration = getGoogleConfiguration();
        return getGoogleClientV1(googleConfiguration);
    }

    /**
     * Same wiring as v1beta3 with the v1 classes and pool types, plus a ProcessorIdResolver built
     * from this configuration; getForTestingConnection reuses this overload with user-supplied
     * settings.
     */
    private DocumentUnderstandingClient getGoogleClientV1(GoogleConfiguration configuration) {
        DocumentUnderstandingResponseToOcrResult interpreter =
                new com.talsatra.documentunderstanding.client.google.v1.GoogleResponseToOcrResult(contentServiceAdapter, v1ResultsValidator);
        GoogleVisionClient visionClient = new com.talsatra.documentunderstanding.client.google.v1.GoogleVisionClientImpl(configuration, httpClientFunction.newHttpClient(PoolType.GOOGLE_V1_VISION), scopedCredentialsGeneratorSupplier.get());
        GoogleStorageClient storageClient = new com.talsatra.documentunderstanding.client.google.v1.GoogleStorageClientImpl(contentServiceAdapter, configuration, httpClientFunction.newHttpClient(PoolType.GOOGLE_V1_STORAGE), scopedCredentialsGeneratorSupplier.get());
        ProcessorIdResolver resolver = processorIdResolverFactory.create(configuration);
        return new GoogleV1Client(contentServiceAdapter, interpreter, configuration, documentUnderstandingLocalizer, visionClient, storageClient, resolver);
    }

    private DocumentUnderstandingClient getGoogleBetaV2Client() throws DocExtractionGenericException {
        GoogleConfiguration configuration = getGoogleConfiguration();
        return getGoogleBetaV2Client(configuration);
    }

    /**
     * The v1beta2 interpreter takes no results validator, and only this storage client receives
     * the extraction limits configuration.
     */
    private DocumentUnderstandingClient getGoogleBetaV2Client(GoogleConfiguration configuration) {
        DocumentUnderstandingResponseToOcrResult interpreter =
                new com.talsatra.documentunderstanding.client.google.v1beta2.GoogleResponseToOcrResult(contentServiceAdapter);
        GoogleVisionClient visionClient = new com.talsatra.documentunderstanding.client.google.v1beta2.GoogleVisionClientImpl(
                configuration, httpClientFunction.newHttpClient(PoolType.GOOGLE_V1BETA2_VISION), scopedCredentialsGeneratorSupplier.get());
        GoogleStorageClient storageClient = new com.talsatra.documentunderstanding.client.google.v1beta2.GoogleStorageClientImpl(
                contentServiceAdapter, configuration,
                httpClientFunction.newHttpClient(PoolType.GOOGLE_V1BETA2_STORAGE),
                scopedCredentialsGeneratorSupplier.get(), extractionLimitsConfig);

        return new GoogleV1Beta2Client(contentServiceAdapter, interpreter, configuration, documentUnderstandingLocalizer, visionClient, storageClient);
    }

    /**
     * Any non-Google configuration is logged with its class name and reported as a credential
     * error, so callers see one exception type for a wrong setup.
     */
    private GoogleConfiguration getGoogleConfiguration() throws DocExtractionGenericException {
        ExternalServiceConfiguration configuration = externalServiceConfigurationAdapter.getConfiguration();
        if (!(configuration instanceof GoogleConfiguration)) {
            LOG.error("Unknown external service configuration (" + configuration.getClass().getCanonicalName() + ")");
            throw DocExtractionGenericException.buildCredentialError(null);
        }
        return (GoogleConfiguration) configuration;
    }
}
