/*
 * Marker type with no members that stands for the Talsatra ML API version through ApiVersion.
 */
package com.talsatra.documentunderstanding.client.service;

import com.talsatra.documentunderstanding.client.ApiVersion;

public class TalsatraMlApiVersion implements ApiVersion {
}
