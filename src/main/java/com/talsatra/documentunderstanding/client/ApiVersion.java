/*
 * Supplies "1" as the version name for implementers that do not override getName.
 */
package com.talsatra.documentunderstanding.client;

public interface ApiVersion {
    default String getName() {
        return "1";
    }
}
