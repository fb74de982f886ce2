/*
 * Checks Circumcircle, which finds the smallest circle enclosing a list of points. Also checks
 * Circle.ofPoints, which builds a circle through three points or on two points as a diameter; a
 * point on the boundary counts as contained.
 */
package cn.lanvalia.util.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CircumcircleTest {

	private static Point2D p(double x, double y) {
		return new Point2D.Double(x, y);
	}

	/**
	 * Compares centre and radius within 1e-9.
	 */
	private static void assertCircle(double x, double y, double r, Circle c) {
		assertEquals(x, c.center.getX(), 1e-9);
		assertEquals(y, c.center.getY(), 1e-9);
		assertEquals(r, c.r, 1e-9);
	}

	@Test
	void smallestEnclosingCircle() {
		// the third point lies outside every two-point circle, so three points fix the circle
		Circle c = new Circumcircle(Arrays.asList(p(0, 0), p(2, 0), p(1, 1.5), p(1, 0.5))).circle();
		// By symmetry the centre has x = 1, and y solves 1 + y² = (1.5 − y)², which gives y = 5/12
		// and r = 13/12.
		assertCircle(1, 5.0 / 12, 13.0 / 12, c);
		assertTrue(c.contain(p(1, 0.5)));
		assertFalse(c.contain(p(3, 0)));
		// a diameter suffices
		assertCircle(2, 0, 2, new Circumcircle(Arrays.asList(p(0, 0), p(4, 0), p(2, 1), p(3, -1))).circle());
		assertCircle(1, 5.0 / 12, 13.0 / 12, Circle.ofPoints(p(1, 1.5), p(0, 0), p(2, 0)));
		// The diameter from (0,0) to (2,0) gives centre (1,0) and radius 1, so (1,1) lies exactly
		// on the boundary.
		assertTrue(Circle.ofPoints(p(0, 0), p(2, 0)).contain(p(1, 1)));
	}

	@Test
	void aRepeatedPointLiesOnTheBoundaryUpToRounding() {
		// Two identical points and a third give the diameter from y 0.2 to 0.5: centre 0.35,
		// radius 0.15.
		assertCircle(0, 0.35, 0.15, new Circumcircle(Arrays.asList(p(0, 0.5), p(0, 0.5), p(0, 0.2))).circle());
		// GPS coordinates: far from the origin, a few metres apart
		Circle c = new Circumcircle(Arrays.asList(p(120.1, 30.2), p(120.10002, 30.2), p(120.10001, 30.200015), p(120.1, 30.2))).circle();
		// These points form the first test's triangle scaled by 1e-5 and shifted, so the centre
		// rises by 5/12 × 1e-5 and the radius is 13/12 × 1e-5.
		assertCircle(120.10001, 30.2 + 0.125e-4 / 3, 0.13e-4 / 1.2, c);
	}
}
