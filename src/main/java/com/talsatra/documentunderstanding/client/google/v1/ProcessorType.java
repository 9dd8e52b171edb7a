/*
 * Names the processor kinds this client tells apart, with UNRECOGNIZED for any other kind.
 */
package com.talsatra.documentunderstanding.client.google.v1;

public enum ProcessorType {
  FORM_PARSER_PROCESSOR, UNRECOGNIZED
}
