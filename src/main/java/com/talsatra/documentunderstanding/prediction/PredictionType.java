/*
 * Lists the four prediction kinds: KVP_POSITION, KVP, SNIPPET and TABLE.
 */
package com.talsatra.documentunderstanding.prediction;

public enum PredictionType {
  KVP_POSITION, KVP, SNIPPET, TABLE
}
