/*
 * Names the four ways a page can face, and looks one up by its exact constant name.
 */
package com.talsatra.documentunderstanding.populate;

import com.google.common.base.Enums;

public enum InterpretedOrientation {


    PAGE_UP,
    PAGE_DOWN,
    PAGE_LEFT,
    PAGE_RIGHT;

    /**
     * Returns defaultValue when the string matches no constant name exactly, since the match is
     * case-sensitive.
     */
    public static InterpretedOrientation getIfPresent(String string, InterpretedOrientation defaultValue) {
        return Enums.getIfPresent(InterpretedOrientation.class, string).or(defaultValue);
    }
}
