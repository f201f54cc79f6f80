/*
 * Converts between pixel positions on the displayed map and fractions of its size, so zone corners
 * can be stored once and drawn at any zoom. Absolute values divide by the scale dimension, for
 * example (512, 384) over 1024x768 gives (0.5, 0.5); relative values multiply back and the int
 * cast truncates, so 0.3333 of 1024 gives 341 rather than 341.3.
 */
package com.norteto.ui.zones.visual.components;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;

public class Coordinates {

    private Coordinates() {
    }

    public static Point2D.Double toAbsolute(Point relative, Dimension scale) {
        return new Point2D.Double(
                relative.getX() / scale.width, relative.getY() / scale.height);
    }

    public static Point2D.Double[] toAbsolute(Point[] polygon, Dimension scale) {
        Point2D.Double[] absolute = new Point2D.Double[polygon.length];
        for (int i = 0; i < polygon.length; i++) {
            absolute[i] = new Point2D.Double(
                    polygon[i].getX() / scale.width,
                    polygon[i].getY() / scale.height);
        }
        return absolute;
    }

    public static Point toRelative(Point2D.Double absolute, Dimension scale) {
        return new Point(
                (int) (scale.width * absolute.getX()),
                (int) (scale.height * absolute.getY()));
    }

    public static Point[] toRelative(Point2D.Double[] polygon, Dimension scale) {
        Point[] relative = new Point[polygon.length];
        for (int i = 0; i < polygon.length; i++) {
            relative[i] = new Point(
                    (int) (scale.width * polygon[i].getX()),
                    (int) (scale.height * polygon[i].getY()));
        }
        return relative;
    }
}
