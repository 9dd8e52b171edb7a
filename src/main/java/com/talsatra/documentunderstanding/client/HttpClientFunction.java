/*
 * Creates an InternalHttpClient for a pool type; backed by a lambda bean.
 */
package com.talsatra.documentunderstanding.client;

@FunctionalInterface
public interface HttpClientFunction {
    InternalHttpClient newHttpClient(PoolType poolType);
}
