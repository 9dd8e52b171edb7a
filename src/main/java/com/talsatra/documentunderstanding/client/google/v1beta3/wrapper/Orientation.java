/*
 * Lists the page orientations a Layout can report, including an unspecified value.
 */
package com.talsatra.documentunderstanding.client.google.v1beta3.wrapper;

public enum Orientation {
  ORIENTATION_UNSPECIFIED,
  PAGE_UP,
  PAGE_RIGHT,
  PAGE_DOWN,
  PAGE_LEFT
}
