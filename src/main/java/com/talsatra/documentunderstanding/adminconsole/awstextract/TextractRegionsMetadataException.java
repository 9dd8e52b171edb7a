/*
 * Checked exception that carries the cause of a failed regions-metadata request up to the
 * expression function.
 */
package com.talsatra.documentunderstanding.adminconsole.awstextract;

public class TextractRegionsMetadataException extends Exception {

    public TextractRegionsMetadataException(String message, Exception cause) {
        super(message, cause);
    }

}
