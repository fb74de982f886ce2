/*
 * Collects scopes with labels and GPS points, then draws them into an image scaled so the box
 * around all collected coordinates fills it. render first finds that box, then stores it and the
 * image size in fields that getX and getY read. It then draws the distance text, gray lines
 * between consecutive points, black dots, and red scope outlines with labels. Later layers paint
 * over earlier ones. All of this state lives in instance fields, so each render overwrites the
 * previous one's values.
 */
package cn.lanvalia.util.sgeo.gps;

import cn.lanvalia.util.sgeo.geo.GeoUtil;
import cn.lanvalia.util.sgeo.geo.IGeoPoint;
import cn.lanvalia.util.sgeo.geo.Scope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

// 把区域和GPS点渲染成图像
public class GeoRender {

    private static final long serialVersionUID = 1L;
    /**
     * The set drops duplicate scopes. The name map is keyed by id, so a later draw with the same
     * id replaces the label.
     */
    private final Set<Scope> scopes = new HashSet<>();
    private final Map<Long, String> scopeNameMap = new HashMap<>();
    private final List<IGeoPoint> gpses = new ArrayList<>();

    /**
     * 画区域
     */
    public void draw(Scope scope, String name) {
        scopes.add(scope);
        scopeNameMap.put(scope.id(), name);
    }

    /**
     * 画GPS点
     */
    public void draw(IGeoPoint gps) {
        gpses.add(gps);
    }

    /**
     * 渲染出图, 获得值
     */
    public BufferedImage render(int width, int height) {
        // The bounds start at 9999 and 0, so the box is exact only when every coordinate is above
        // 0 and below 9999. With nothing drawn, both widths come out as -9999.
        double jingduMin = 9999;
        double jingduMax = 0;
        double weiduMin = 9999;
        double weiduMax = 0;

        for (Scope scope : scopes) {
            for (IGeoPoint gps : scope) {
                jingduMin = Math.min(jingduMin, gps.gpsLng());
                jingduMax = Math.max(jingduMax, gps.gpsLng());

                weiduMin = Math.min(weiduMin, gps.gpsLat());
                weiduMax = Math.max(weiduMax, gps.gpsLat());
            }
        }

        for (IGeoPoint gps : gpses) {
            jingduMin = Math.min(jingduMin, gps.gpsLng());
            jingduMax = Math.max(jingduMax, gps.gpsLng());

            weiduMin = Math.min(weiduMin, gps.gpsLat());
            weiduMax = Math.max(weiduMax, gps.gpsLat());
        }
        // Must precede setImgSize, which divides by these widths. If every point shares one
        // longitude, the width is 0, the scale becomes infinite, and getX yields NaN, which casts
        // to 0.
        setTranslate(jingduMin, weiduMin, jingduMax - jingduMin, weiduMax - weiduMin);
        setImgSize(width, height);
        // Measured between opposite corners of the box and truncated to a whole number for the
        // label.
        int dis = (int) GeoUtil.GetDistance(jingduMin, weiduMin, jingduMax, weiduMax);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = image.createGraphics();

        g2d.setBackground(Color.WHITE);

        g2d.clearRect(0, 0, width, height); //使用 clearRect() 方法，会使当前背景色覆盖指定的矩形区域

        // 距离文字
        g2d.setColor(Color.BLUE);
        g2d.drawString("dis: " + dis + "km", 0, 20);

        // 画当前GPS线
        oldGps = IGeoPoint.of(0, 0);
        for (IGeoPoint gps : gpses) {
            drawLine(g2d, gps);
        }
        
        // 画当前GPS点
        for (IGeoPoint gps : gpses) {
            drawPoint(g2d, gps);
        }

        // 画区域线
        for (Scope scope : scopes) {
            Polygon polygon = toPolygon(scope);
            g2d.setColor(Color.RED);
            g2d.drawPolygon(polygon);
            // The label sits 4 pixels beyond the outline's largest x and y, near its lower right
            // corner.
            g2d.drawString(scopeNameMap.get(scope.id()), max(polygon.xpoints) + 4, max(polygon.ypoints) + 4);
        }

        return image;
    }

    private static int max(int[] vals) {
        // Starts at 0, so an empty array gives 0 and no result is ever negative.
        int ret = 0;
        for (int val : vals) {
            ret = Math.max(val, ret);
        }
        return ret;
    }

    private static void SaveImg(BufferedImage image, Path pngFile) {
        try {
            ImageIO.write(image, "png", pngFile.toFile());
        } catch (IOException ex) {
            // Write failures are only logged, so renderToFile returns normally even when no file
            // is written.
            Logger.getLogger(GeoRender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void renderToFile(int width, int height, Path pngFile) {
        SaveImg(render(width, height), pngFile);
    }

    /**
     * Line state, reset at each render, so the first point may join only to (0,0).
     */
    int oldX = 0;
    int oldY = 0;
    IGeoPoint oldGps = IGeoPoint.of(0, 0);

    private void drawLine(Graphics2D g2d, IGeoPoint gps) {
        int x = getX(gps);
        int y = getY(gps);
        // The line goes to the previous fix's pixel position. The fields below are updated even
        // when no line is drawn, so a gap starts a new run of lines.
        if (GeoUtil.GetDistance(oldGps, gps) < 1) { //距离过远视为不连续, 不画线
            g2d.setColor(Color.GRAY);
            g2d.drawLine(x,y, oldX, oldY); //这里是画线了
        }
        oldGps = gps;

        oldX = x;
        oldY = y;
    }

    private void drawPoint(Graphics2D g2d, IGeoPoint gps) {
        int x = getX(gps);
        int y = getY(gps);
        g2d.setColor(Color.BLACK);
        // A segment one pixel long serves as the dot.
        g2d.drawLine(x, y, x, y + 1);
    }

    private Polygon toPolygon(Scope scope) {
        Polygon polygon = new Polygon();

        scope.iterator();

        for (IGeoPoint gps : scope) {
            int x = getX(gps);
            int y = getY(gps);
            polygon.addPoint(x, y);
        }

        return polygon;
    }

    // 转换坐标的参数: 开始
    private double jingduMin = 9999;
    private double weiduMin = 9999;
    private double jingduWidth = 0;
    private double weiduWidth = 0;
    private double jingduBili;
    private double weiduBili;
    private int width;
    private int height;
    // 转换坐标的参数: 结束

    private void setTranslate(double jingduMin, double weiduMin, double jingduWidth, double weiduWidth) {
        this.jingduMin = jingduMin;
        this.weiduMin = weiduMin;
        this.jingduWidth = jingduWidth;
        this.weiduWidth = weiduWidth;
    }

    /**
     * Example: longitudes 120.0 to 121.0 at width 801 give a scale of 800, so 120.5 maps to x=400
     * and 121.0 to the last column. North is up: the largest latitude maps to y=0.
     */
    int getX(IGeoPoint gps) {
        return (int) ((gps.gpsLng() - jingduMin) * jingduBili);
    }

    /**
     * Example: latitudes 30.0 to 31.0 at height 501 give a scale of 500, so 30.25 maps to y =
     * (31.0 - 30.25) * 500 = 375.
     */
    int getY(IGeoPoint gps) {
        return (int) ((weiduMin + weiduWidth - gps.gpsLat()) * weiduBili);
    }

    private void setImgSize(int width, int height) {
        this.width = width;
        this.height = height;

        // Using width - 1 keeps the largest coordinate inside the image. The two axes scale
        // separately, so the map is stretched to fill the image rather than keeping its shape.
        jingduBili = (width - 1) / jingduWidth;
        weiduBili = (height - 1) / weiduWidth;
    }

}
