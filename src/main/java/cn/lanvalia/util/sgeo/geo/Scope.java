package cn.lanvalia.util.sgeo.geo;

import java.awt.geom.Path2D;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * <ul> A Scope represents a GeoScope in geographic. It contains 2 parts.</ul>
 * <ul><b>General Part</b>: <li> id ,fix property</li><li>name .fix property
 * ,nullable</li><li>groupId. fixed property,0 default</li><li>num1. varied
 * property, 0 default</li><li>str1. varied property, empty default</li> One Scop
 * instance should be fixed and thread-safe. That means, a Scope instance can
 * only be read. To adjust all values, ,a new Scope instance should be
 * built.</ul>
 */
public class Scope implements Comparable<Scope>, Iterable<IGeoPoint> {

    private static final long serialVersionUID = 1l;

    /**
     * scope id. It is a property 0.
     */
    private final long id;

    /**
     * scope name. It is a property 1. NULLABLE.
     */
    private String name;

    /**
     * scope num.
     */
    private long num1;
    private long num2;

    private String str1 = "";
    private String str2 = "";

    /**
     * group id. It is a property 2.
     */
    private long groupId;

    /**
     * processed scope
     */
    private final Path2D.Double polygon = new Path2D.Double();

    /**
     * point count.
     */
    private int pointCount = 0;

    /**
     * polygon points; {@linkplain #polygon} is auto closed as a polygon.
     */
    private final List<IGeoPoint> geoPoints = new ArrayList<>();

    /**
     * area, in degrees
     */
    private double area;

    /**
     * creation time. It means the time when this scope info created.
     */
    private final LocalDateTime createTime = LocalDateTime.now();

    /**
     * Constructor method
     *
     * @param id 0 Scope id
     */
    private Scope(long id) {
        // createTime is set when this runs, which is when a Builder is created, not at build.
        this.id = id;
    }

    /**
     * Fetch scope id. The 1st property.
     *
     * @return scope id
     */
    public long id() {
        return id;
    }

    /**
     * Fetch scope name. The 2nd property. It always return a String you set, or
     * null. If your set a null and wanna null, empty string ("") recommended.
     *
     * @return general name
     */
    public String name() {
        return name;
    }

    /**
     * Fetch group id. It is the 3rd property. When created, a Scope didn't have
     * any group. A Scope should belong to only one Grouo. In List<Scope>, Scop
     * can contain a sub-list includes several Scope , grouped by GroupId.
     *
     * @return group id, or 0 if no group
     */
    public long groupId() {
        return groupId;
    }

    /**
     * Fetch the instance creation time. Not property. Just a data storage, for
     * some changing feature other use.
     *
     * @return time
     */
    public LocalDateTime createTime() {
        return createTime;
    }

    /**
     * Tests if a Gps point inside this scope or not.
     *
     * @param geoL geo lng
     * @param geoB geo lat
     * @return <code>true</code> if the point inside, otherwise
     * <code>false</code>
     */
    public boolean inside(double geoL, double geoB) {
        // Planar test with x as longitude and y as latitude in degrees, using Path2D's default
        // non-zero winding rule. A point exactly on an edge counts as inside only under Shape's
        // insideness rules, and fewer than three points never contain anything.
        return this.polygon.contains(geoL, geoB);
    }

    /**
     * Tests if a Gps point inside this scope or not.
     *
     * @param gps a gps
     * @return <code>true</code> if the point inside, otherwise
     * <code>false</code>
     */
    public boolean inside(IGeoPoint gps) {
        return inside(gps.gpsLng(), gps.gpsLat());
    }

    /**
     * Find the 1st scope point included. If cannot find ,returns null.
     *
     * @param gps gps point
     * @param scopes all geo scopes
     * @return the 1st matched scope
     */
    public static Scope FirstInside(IGeoPoint gps, Collection<Scope> scopes) {
        // Where scopes overlap, the collection's iteration order decides which one is returned.
        for (Scope scope : scopes) {
            if (scope.inside(gps)) {
                return scope;
            }
        }
        return null;
    }

    /**
     * Find the all scopes included. If no scope matched, returns an empty list.
     * Returned list is a flexible list.
     *
     * @param gps gps point
     * @param scopes all geo scopes
     * @return all matched scope
     */
    public static List<Scope> AllInside(IGeoPoint gps, Collection<Scope> scopes) {
        // Results keep the collection's iteration order in a new list.
        return scopes.stream().filter(a -> a.inside(gps))
                .collect(Collectors.toList());
    }

    /**
     * Fetch gps points count.
     *
     * @return gps points count
     */
    public int pointCount() {
        return pointCount;
    }

    /**
     * get all gps points.
     *
     * @return gps points list
     */
    public List<IGeoPoint> geoPoints() {
        // This is the scope's own list; changing it does not update polygon, pointCount or area.
        return geoPoints;
    }

    /**
     * Fetch polygon area. This area is calculated by gps degrees
     * data. It can be converted to be real area, but cannot be compared!
     *
     * @return polygon area, in square degrees
     */
    public double polygonArea() {
        return area;
    }

    /**
     * Calculate signed triangle area. The sign shows the orientation of the
     * three points.
     *
     * @param first first point
     * @param second second point
     * @param third third point
     * @return triangle area
     */
    private static double TriangleArea(XY first, XY second, XY third) {
        // Positive when the points turn counter-clockwise with x east and y north. Example: (0,0),
        // (1,0), (0,1) gives 0.5.
        return 0.5 * ((second.x() - first.x()) * (third.y() - first.y())
                - (third.x() - first.x()) * (second.y() - first.y()));
    }

    private static double TriangleArea(IGeoPoint first, IGeoPoint second, IGeoPoint third) {
        return TriangleArea(XY.of(first), XY.of(second), XY.of(third));
    }

    /**
     * Calculate area, and store the data into {@linkplain #area}
     *
     * @return this Scope
     */
    private Scope flushPolygonArea() {
        IGeoPoint first = null;
        double areaTmp = 0;
        // The copy is closed by repeating the first point. Each step adds a triangle fanned from
        // that point, and the sum equals the shoelace area. No points or one point give 0.
        List<IGeoPoint> list = new ArrayList<>(geoPoints);
        if (!list.isEmpty()) {
            first = list.get(0);
            list.add(first);
        }

        for (int i = list.size() - 1; i > 0; i--) {
            IGeoPoint prev = list.get(i - 1);
            IGeoPoint next = list.get(i);
            areaTmp += TriangleArea(first, prev, next);
        }
        // abs makes the orientation irrelevant. Example: the unit square (0,0), (1,0), (1,1),
        // (0,1) gives 1.
        area = Math.abs(areaTmp);

        return this;
    }

    @Override
    public int compareTo(Scope o) {
        // Ordering, equality and hash use only id, so scopes with the same id but different points
        // are equal.
        return Long.compare(this.id(), o.id());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Scope) {
            Scope another = ((Scope) o);
            return Objects.equals(this.id(), another.id());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds the high and low 32 bits of id, consistent with equals.
        hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public Iterator<IGeoPoint> iterator() {
        return this.geoPoints.iterator();
    }

    @Override
    public String toString() {
        return "scope" + id() + "," + name + " num1:" + num1 + " num2:" + num2 + " pnt:" + pointCount() + " area:" + polygonArea();
    }

    /**
     * builder class. Save variants building here, loaded by
     * {@linkplain Builder#build()}
     */
    public static class Builder {

        private static final long serialVersionUID = 1L;

        /**
         * the target instance.
         */
        final Scope instance;

        /**
         * The builder writes straight into the returned instance, so calls after build change an
         * already built Scope.
         */
        public Builder(long id) {
            instance = new Scope(id);
        }

        /**
         * Set scope name. This property can be NULL
         *
         * @param name scope name
         * @return this builder
         */
        public Builder name(String name) {
            instance.name = name;
            return this;
        }

        /**
         * Set group id.
         *
         * @param groupId group id
         * @return this builder
         */
        public Builder group(long groupId) {
            instance.groupId = groupId;
            return this;
        }

        /**
         * General number.
         *
         * @param num1 any number
         * @return this builder
         */
        public Builder num1(long num1) {
            instance.num1 = num1;
            return this;
        }

        /**
         * General number.
         *
         * @param num2 any number
         * @return this builder
         */
        public Builder num2(long num2) {
            instance.num2 = num2;
            return this;
        }

        public Builder str1(String str1) {
            instance.str1 = str1;
            return this;
        }

        public Builder str2(String str2) {
            instance.str2 = str2;
            return this;
        }

        /**
         * Add a GPS latitude point into list.
         *
         * @param geoL Longitude
         * @param geoB Latitude
         *
         * @return this builder
         */
        public Builder add(double geoL, double geoB) {
            // pointCount tracks the size of geoPoints. The first point starts the path and each
            // later point extends it.
            if (instance.pointCount == 0) {
                instance.polygon.moveTo(geoL, geoB);
            } else {
                instance.polygon.lineTo(geoL, geoB);
            }
            instance.geoPoints.add(IGeoPoint.of(geoL, geoB));
            instance.pointCount++;

            return this;
        }

        /**
         * Add a GPS latitude point into list.
         *
         * @param gps gps
         * @return this builder
         */
        public Builder add(IGeoPoint gps) {
            return this.add(gps.gpsLng(), gps.gpsLat());
        }

        public Builder addAll(List<IGeoPoint> points) {
            for (IGeoPoint pnt : points) {
                this.add(pnt);
            }
            return this;
        }

        /**
         * Build all. After built, Scope instance should be thread-safe.
         *
         * @return Scope instance
         */
        public Scope build() {
            // The path is closed only when it has a start point.
            if (instance.pointCount > 0) {
                instance.polygon.closePath();
            }
            // Area is computed only here, so points added after build are not counted until build
            // runs again.
            instance.flushPolygonArea();
            return instance;
        }
    }

    public long num1() {
        return this.num1;
    }

    public long num2() {
        return this.num2;
    }

    public String str1() {
        return this.str1;
    }

    public String str2() {
        return this.str2;
    }

}
