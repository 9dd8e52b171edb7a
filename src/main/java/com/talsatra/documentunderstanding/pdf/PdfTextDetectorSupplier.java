/*
 * Named Supplier of PdfTextDetector, so it can be injected as its own bean type.
 */
package com.talsatra.documentunderstanding.pdf;

import java.util.function.Supplier;

@FunctionalInterface
public interface PdfTextDetectorSupplier extends Supplier<PdfTextDetector> {
}
