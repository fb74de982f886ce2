/*
 * Checks the geometry helpers on plain coordinates, with x as longitude and y as latitude
 * throughout. square builds a Scope from x/y pairs in the order given. The tests cover
 * great-circle distance, 12-point circle polygons, inside tests and area, the edge rules,
 * clockwise input, and an equidistant polyline.
 */
package cn.lanvalia.util.sgeo.geo;

import static cn.lanvalia.util.sgeo.SgeoRows.move;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeoTest {

	/**
	 * Reads the varargs as consecutive (x, y) pairs and adds the points in that order, so the
	 * caller decides the winding.
	 */
	private static Scope square(double... xy) {
		Scope.Builder b = new Scope.Builder(1);
		for (int i = 0; i < xy.length; i += 2) {
			b.add(xy[i], xy[i + 1]);
		}
		return b.build();
	}

	@Test
	void distancesAndCircles() {
		// One degree of longitude along the equator comes to about 111195 m, within 1 m.
		assertEquals(111195, IGeoPoint.of(0, 0).metersTo(IGeoPoint.of(1, 0)), 1);
		IGeoPoint centre = IGeoPoint.of(120, 30);
		List<IGeoPoint> circle = GeoUtil.PolygonFromCircleWith(centre, 1000);
		assertEquals(12, circle.size());
		for (IGeoPoint p : circle) {
			assertEquals(1000, centre.metersTo(p), 1, p.toString());
		}
	}

	@Test
	void polygonScopes() {
		Scope unit = square(0, 0, 1, 0, 1, 1, 0, 1);
		assertTrue(unit.inside(IGeoPoint.of(0.5, 0.5)));
		assertEquals(1.0, unit.polygonArea(), 1e-12);

		Scope big = square(0, 0, 3, 0, 3, 3, 0, 3);
		IGeoPoint p = IGeoPoint.of(0.5, 0.5);
		// FirstInside goes by list order: big comes first and contains the point, so it wins over
		// the smaller unit square.
		assertSame(big, Scope.FirstInside(p, List.of(big, unit)));
		assertEquals(List.of(big), Scope.AllInside(IGeoPoint.of(2, 2), List.of(unit, big)));
	}

	@Test
	void edgesAndClockwisePolygons() {
		// x is the longitude and y the latitude: a 2 x 1 box tells them apart.
		Scope box = square(0, 0, 2, 0, 2, 1, 0, 1);
		assertTrue(box.inside(1.5, 0.5));
		assertFalse(box.inside(0.5, 1.5));
		// on an edge: inside where the interior lies east or north of it
		assertTrue(box.inside(0, 0.5));
		assertTrue(box.inside(1, 0));
		assertFalse(box.inside(2, 0.5));
		assertFalse(box.inside(1, 1));
		// clockwise points hold the same inside and area
		Scope clockwise = square(0, 0, 0, 1, 2, 1, 2, 0);
		assertTrue(clockwise.inside(1.5, 0.5));
		assertEquals(2.0, clockwise.polygonArea(), 1e-12);
	}

	@Test
	void equidistantPolyline() {
		IGeoPoint from = IGeoPoint.of(120, 30);
		IGeoPoint to = move(from, 25, 0);
		// A 25 m leg with 10 m spacing yields points at 0, 10, 20 and 25 m, so the gaps are 10, 10
		// and 5, and both ends are the very objects passed in.
		List<IGeoPoint> line = EquidistancePolylineBuilder.of(10).add(from).add(to).build();
		assertEquals(4, line.size());
		assertSame(from, line.get(0));
		assertSame(to, line.get(3));
		double[] gaps = { 10, 10, 5 };
		for (int i = 0; i < 3; i++) {
			assertEquals(gaps[i], line.get(i).metersTo(line.get(i + 1)), 0.01);
		}
	}
}
