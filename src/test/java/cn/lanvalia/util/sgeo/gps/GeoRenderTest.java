/*
 * Draws a 500 m circular scope labelled "depot" and thirteen points on a diagonal through its
 * centre into one GeoRender, then writes a 400×300 PNG under target. It reads the file back and
 * checks three things: the image size, that four expected colours all occur, and that the pixel at
 * the image centre is black.
 */
package cn.lanvalia.util.sgeo.gps;

import static cn.lanvalia.util.sgeo.SgeoRows.move;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvalia.util.sgeo.geo.GeoUtil;
import cn.lanvalia.util.sgeo.geo.IGeoPoint;
import cn.lanvalia.util.sgeo.geo.Scope;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class GeoRenderTest {

	static {
		// Set in the static initializer so the property is in place before the test method builds
		// or writes any image, letting drawing and ImageIO run without a display.
		System.setProperty("java.awt.headless", "true");
	}

	@Test
	void rendersScopesAndPointsToPng() throws Exception {
		IGeoPoint centre = IGeoPoint.of(121.5, 31.2);
		GeoRender render = new GeoRender();
		render.draw(new Scope.Builder(1).addAll(GeoUtil.PolygonFromCircleWith(centre, 500)).build(), "depot");
		// i runs from -6 to 6, giving 13 points; i = 0 is the centre itself, and the others reach
		// up to 600 m north or south and 480 m east or west of it.
		for (int i = -6; i <= 6; i++) {
			render.draw(move(centre, 100 * i, 80 * i));
		}
		Path png = Paths.get("target", "sgeo-render.png");
		// Deleting first means the read below sees this run's file, not one left by an earlier
		// run.
		Files.deleteIfExists(png);
		render.renderToFile(400, 300, png);

		BufferedImage image = ImageIO.read(png.toFile());
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
		Set<Integer> colours = new HashSet<>();
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 300; y++) {
				// The mask drops the alpha byte, so pixels compare as plain 24-bit RGB against the
				// masked Color values.
				colours.add(image.getRGB(x, y) & 0xFFFFFF);
			}
		}
		// the white ground, the red scope outline, the grey track and the black points
		for (Color c : new Color[] { Color.WHITE, Color.RED, Color.GRAY, Color.BLACK }) {
			assertTrue(colours.contains(c.getRGB() & 0xFFFFFF), c.toString());
		}
		// the centre lies in the middle of the image
		assertEquals(Color.BLACK.getRGB(), image.getRGB(199, 150));
	}
}
