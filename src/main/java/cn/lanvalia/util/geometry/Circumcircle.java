/*
 * Builds a circle that encloses every point in the list, using the incremental recursion for the
 * smallest enclosing circle. The circle for all but the last point is tried first. If the last
 * point falls outside it, that point must lie on the boundary, and the search repeats with one and
 * then two fixed boundary points. The third fixed point gives a three-point circle.
 */
package cn.lanvalia.util.geometry;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.stream.Collectors;

public class Circumcircle {
	final  List<Point2D> points;
	public Circumcircle(List<Point2D> points) {
		this.points=points;
	}
	/**
	 * Needs at least two points. With one point the recursion reaches an empty list, and limit
	 * receives -1 and throws.
	 */
	public Circle circle() {
		if(points.size()==2) {
			return Circle.ofPoints(points.get(0), points.get(1));
		}
		Circumcircle prev = new Circumcircle(pointsNoLast(points));
		Circle prevCircle = prev.circle();
		if(prevCircle.contain(lastPoint(points))) {
			return prevCircle;
		}
		return circleWithOnePointOnCircle(lastPoint(points), pointsNoLast(points));
	}
	/**
	 * Returns a circle with pointOnCircle1 on its boundary that contains all of others; others
	 * must hold at least one point.
	 */
	private static Circle circleWithOnePointOnCircle(Point2D pointOnCircle1, List<Point2D> others) {
		if(others.size()==1) {
			return Circle.ofPoints(pointOnCircle1, others.get(0));
		}
		Circle prevCircle = circleWithOnePointOnCircle(pointOnCircle1, pointsNoLast(others));
		if(prevCircle.contain(lastPoint(others))) {
			return prevCircle;
		}
		Point2D pointOnCircle2 = lastPoint(others);
		return circleWithTwoPointOnCircle(pointOnCircle1, pointOnCircle2, pointsNoLast(others));
	}
	/**
	 * With two boundary points fixed, a point left outside forces the unique circle through all
	 * three.
	 */
	private static Circle circleWithTwoPointOnCircle(Point2D pointOnCircle1, Point2D pointOnCircle2, List<Point2D> others) {
		if(others.size()==0) {
			return Circle.ofPoints(pointOnCircle1, pointOnCircle2);
		}
		Circle prevCircle = circleWithTwoPointOnCircle(pointOnCircle1, pointOnCircle2, pointsNoLast(others));
		if(prevCircle.contain(lastPoint(others))) {
			return prevCircle;
		}
		return Circle.ofPoints(pointOnCircle1, pointOnCircle2, lastPoint(others));
	}
	/**
	 * Builds a new list on each call, so the caller's list is never changed.
	 */
	private static List<Point2D> pointsNoLast(List<Point2D> points){
		return points.stream().limit(points.size()-1).collect(Collectors.toList());
	}
	private static Point2D lastPoint(List<Point2D> points){
		return points.get(points.size()-1);
	}
	public static void main(String[] args) {
		
	}
}
