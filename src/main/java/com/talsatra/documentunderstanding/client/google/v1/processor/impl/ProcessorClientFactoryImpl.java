/*
 * Creates a new DocumentProcessorClientImpl on each create call. Every call pulls a credentials
 * generator from the supplier and requests an HTTP client from the GOOGLE_V1_VISION pool. The
 * factory keeps only the two providers, so nothing from one call is stored for the next.
 */
package com.talsatra.documentunderstanding.client.google.v1.processor.impl;

import com.talsatra.documentunderstanding.client.HttpClientFunction;
import com.talsatra.documentunderstanding.client.PoolType;
import com.talsatra.documentunderstanding.client.google.ScopedCredentialsGenerator;
import com.talsatra.documentunderstanding.client.google.v1.processor.DocumentProcessorClient;
import com.talsatra.documentunderstanding.client.google.v1.processor.ProcessorClientFactory;
import com.talsatra.documentunderstanding.configuration.GoogleConfiguration;

import java.util.function.Supplier;

public class ProcessorClientFactoryImpl implements ProcessorClientFactory {
	private final HttpClientFunction httpClientFunction;
	/**
	 * A supplier is kept rather than a generator, so a generator is obtained on each create call
	 * instead of once at construction.
	 */
	private final Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier;

	public ProcessorClientFactoryImpl(
			final HttpClientFunction httpClientFunction,
			final Supplier<ScopedCredentialsGenerator> scopedCredentialsGeneratorSupplier) {
		this.httpClientFunction = httpClientFunction;
		this.scopedCredentialsGeneratorSupplier = scopedCredentialsGeneratorSupplier;
	}

	@Override
	public DocumentProcessorClient create(final GoogleConfiguration googleConfiguration) {
		return new DocumentProcessorClientImpl(
				scopedCredentialsGeneratorSupplier.get(),
				googleConfiguration,
				httpClientFunction.newHttpClient(PoolType.GOOGLE_V1_VISION));
	}
}
