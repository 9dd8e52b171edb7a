/*
 * Tells whether Enhanced OCR can be used in the region this site's ML service runs in.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

public interface EnhancedOcrSupportService {

    boolean isCurrentRegionSupported() throws EnhancedOcrSupportServiceException;

}
