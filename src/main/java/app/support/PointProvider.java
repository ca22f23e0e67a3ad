/*
 * Supplies the point a showcase highlights; ShowcaseItem asks for it before every frame.
 */
package app.support;

import android.graphics.Point;

/**
 * Where a showcase points, in window coordinates.
 */
public interface PointProvider {

    Point getPoint();
}
