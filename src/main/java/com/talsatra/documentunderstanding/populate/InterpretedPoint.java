/*
 * A point with x and y values, used in the outline lists of tables and tokens.
 */
package com.talsatra.documentunderstanding.populate;

import com.talsatra.documentunderstanding.boundingbox.XYCoordinate;

public class InterpretedPoint extends XYCoordinate {
    public InterpretedPoint(double x, double y) {
        super(x, y);
    }
}
