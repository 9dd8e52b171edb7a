/*
 * Lists page orientation values, including an explicit unspecified value.
 */
package com.talsatra.documentunderstanding.client.google.v1beta2.wrapper;

public enum Orientation {
  ORIENTATION_UNSPECIFIED,
  PAGE_UP,
  PAGE_RIGHT,
  PAGE_DOWN,
  PAGE_LEFT;
}
