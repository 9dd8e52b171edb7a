/*
 * Lists the orientations a Layout can report, plus an unspecified value.
 */
package com.talsatra.documentunderstanding.client.google.v1.wrapper.results;

public enum Orientation {
    ORIENTATION_UNSPECIFIED,
    PAGE_UP,
    PAGE_RIGHT,
    PAGE_DOWN,
    PAGE_LEFT;
}
