/*
 * Answers whether the current region supports Enhanced OCR. It fetches Textract region metadata
 * once and checks whether the region reported in the response is in that response's supported
 * list. The result is memoized with double-checked locking on a volatile Boolean. Concurrent first
 * callers thus trigger one request, and later calls read the field without locking. URI and I/O
 * errors are wrapped in EnhancedOcrSupportServiceException, and a failed request is not cached.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedOcrSupportServiceImpl implements EnhancedOcrSupportService {

    private final TextractRegionsMetadataRequestor regionsMetadataRequestor;
    private static final Logger LOG = LoggerFactory.getLogger(EnhancedOcrSupportServiceImpl.class);

    /**
     * Null means the answer is not yet known. Once the field is set to true or false it never
     * changes for the life of this instance.
     */
    private volatile Boolean cacheIsCurrentRegionSupported = null;

    public EnhancedOcrSupportServiceImpl(TextractRegionsMetadataRequestor regionsMetadataRequestor){
        this.regionsMetadataRequestor = regionsMetadataRequestor;
    }

    @Override
    public boolean isCurrentRegionSupported() throws EnhancedOcrSupportServiceException  {
        // The outer check skips locking once the answer is cached. The inner check, inside the
        // lock, stops a waiting thread from repeating the request another thread has just
        // completed.
        if(cacheIsCurrentRegionSupported==null) {
            synchronized (this) {
                if(cacheIsCurrentRegionSupported==null) {
                    final TextractRegionsMetadataResponse textractRegionsMetadataResponse = performMetadataRequest();

                    // Any status other than 200 returns false without filling the cache, including
                    // a retryable code left after the requestor's last attempt. The next call
                    // therefore sends the request again.
                    if (textractRegionsMetadataResponse.getStatusCode() != 200) {
                        LOG.error("Failed to retrieve supported regions by Textract. It is not possible to verify if the site supports Textract. HTTP code: {}"
                                , textractRegionsMetadataResponse.getStatusCode());
                        return false;
                    }

                    final String currentRegion = textractRegionsMetadataResponse.getDocumentExtractionAwsRegion();
                    // The region comes from the service's own reply, not from a local setting. For
                    // example, region "us-east-1" with supported list ["us-east-1", "eu-west-1"]
                    // caches true.
                    this.cacheIsCurrentRegionSupported = isRegionInMetadataResponse(textractRegionsMetadataResponse, currentRegion);
                }
            }
        }

        return this.cacheIsCurrentRegionSupported;
    }

    private TextractRegionsMetadataResponse performMetadataRequest() throws EnhancedOcrSupportServiceException {
        try{
            return this.regionsMetadataRequestor.getTextractRegionsMetadata();
        } catch (URISyntaxException | IOException e) {
            throw new EnhancedOcrSupportServiceException("Error occurred when determining if Enhanced OCR is supported in the instance's region", e);
        }
    }

    private boolean isRegionInMetadataResponse(TextractRegionsMetadataResponse textractRegionsMetadataResponse, String currentRegion) {
        final List<String> textractSupportedRegions = textractRegionsMetadataResponse.getTextractSupportedRegions();
        return textractSupportedRegions.contains(currentRegion);
    }
}
