package cn.lanvalia.util.geometry;

import java.awt.geom.Point2D;

public class Circle {
	final Point2D center;
	final double r;
	public Circle(Point2D center, double r) {
		this.center=center;
		this.r=r;
	}
	
	public boolean contain(Point2D p) {
		// Points on the boundary, up to rounding in the coordinates, count as contained.
		return center.distance(p)-r<=1e-12*(r+Math.abs(center.getX())+Math.abs(center.getY()));
	}
	
	/**
	 * Circle with p1p2 as diameter, e.g. (0,0) and (2,0) give center (1,0) and r 1.
	 */
	public static Circle ofPoints(Point2D p1, Point2D p2) {
		Point2D center = new Point2D.Double((p1.getX()+p2.getX())/2, (p1.getY()+p2.getY())/2);
		double r = p1.distance(p2)/2;
		return new Circle(center, r);
	}
	
	/**
	 * Circle through the three points: its center is where the perpendicular bisectors meet.
	 */
	public static Circle ofPoints(Point2D p1, Point2D p2, Point2D p3) {
		// Relative to p1, so that coordinates far from the origin keep their precision.
		double bx=p2.getX()-p1.getX();
		double by=p2.getY()-p1.getY();
		double cx=p3.getX()-p1.getX();
		double cy=p3.getY()-p1.getY();
		double b2=bx*bx+by*by;
		double c2=cx*cx+cy*cy;
		double d=2*(bx*cy-by*cx);
		Point2D center = new Point2D.Double(p1.getX()+(cy*b2-by*c2)/d, p1.getY()+(bx*c2-cx*b2)/d);
		return new Circle(center, center.distance(p1));
	}
}
