/*
 * Immutable result wrapper for client calls, carrying either a result object or a retry flag, plus
 * a fallback exception that travels with the response.
 */
package com.talsatra.documentunderstanding.client;

import com.talsatra.documentunderstanding.exception.DocExtractionException;
import com.talsatra.documentunderstanding.exception.DocExtractionGenericException;

public final class ClientResponse<T> {
    private final boolean retryableError;
    private final T resultObject;
    private final DocExtractionException fallbackException;

    /**
     * Used by the factories below; it attaches a new DocExtractionGenericException, so the
     * fallback is never null on these paths.
     */
    private ClientResponse(boolean retryableError, T resultObject) {
        this(retryableError, resultObject, new DocExtractionGenericException());
    }

    public ClientResponse(boolean retryableError, T resultObject, DocExtractionException fallbackException) {
        this.retryableError = retryableError;
        this.resultObject = resultObject;
        this.fallbackException = fallbackException;
    }

    public boolean isRetryableError() {
        return retryableError;
    }

    public T getResultObject() {
        return resultObject;
    }

    public DocExtractionException getFallbackException() {
        return fallbackException;
    }

    /**
     * One shared instance serves every retryResponse() call; the unchecked cast cannot yield a
     * wrongly typed result because its result object is null, which fits any T.
     */
    private static final ClientResponse<?> RETRY_RESPONSE = new ClientResponse<>(true, null);

    @SuppressWarnings("unchecked")
    public static <T> ClientResponse<T> retryResponse() {
        return (ClientResponse<T>) RETRY_RESPONSE;
    }

    /**
     * Use this instead of retryResponse() when the retry should carry a specific exception rather
     * than the shared generic one.
     */
    public static <T> ClientResponse<T> retryResponseWithException(DocExtractionException exception) {
        return new ClientResponse<>(true, null, exception);
    }

    /**
     * Success case: the retry flag is false and the default generic fallback is attached.
     */
    public static <T> ClientResponse<T> buildResponse(T resultObject) {
        return new ClientResponse<>(false, resultObject);
    }
}
