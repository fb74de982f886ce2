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
		// Points exactly on the boundary count as contained.
		return center.distance(p)<=r;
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
		double ax=p1.getX(), ay=p1.getY(), bx=p2.getX(), by=p2.getY(), cx=p3.getX(), cy=p3.getY();
		double a2=ax*ax+ay*ay, b2=bx*bx+by*by, c2=cx*cx+cy*cy;
		double d=2*(ax*(by-cy)+bx*(cy-ay)+cx*(ay-by));
		Point2D center = new Point2D.Double((a2*(by-cy)+b2*(cy-ay)+c2*(ay-by))/d, (a2*(cx-bx)+b2*(ax-cx)+c2*(bx-ax))/d);
		return new Circle(center, center.distance(p1));
	}
}
