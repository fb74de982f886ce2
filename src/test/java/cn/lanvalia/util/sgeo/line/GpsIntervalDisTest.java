package cn.lanvalia.util.sgeo.line;

import static cn.lanvalia.util.sgeo.SgeoRows.move;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lanvalia.util.sgeo.geo.IGeoPoint;
import cn.lanvalia.util.sgeo.gps.IGps;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class GpsIntervalDisTest {

	private IGeoPoint at = IGeoPoint.of(123, 33);
	private LocalDateTime time = LocalDateTime.of(2024, 5, 6, 9, 0);

	/** Pushes a fix the given metres north of the last one and seconds after it; returns the step in km. */
	private double push(GpsIntervalDis dis, double north, long seconds) {
		at = move(at, north, 0);
		time = time.plusSeconds(seconds);
		dis.pushGps(IGps.of(time, at.gpsLng(), at.gpsLat(), 0, 30));
		return dis.getDistance();
	}

	@Test
	void rejectsJumpsAndLongGapsAndRestartsThere() {
		GpsIntervalDis dis = new GpsIntervalDis();
		assertEquals(0, push(dis, 0, 0));
		assertEquals(0.25, push(dis, 250, 30), 1e-6);
		// 5 km in 30 s is 600 km/h: rejected, and the next step counts from the jumped-to fix
		assertEquals(0, push(dis, 5000, 30));
		assertEquals(0.25, push(dis, 250, 30), 1e-6);
		// 41 minutes after the last fix: rejected
		assertEquals(0, push(dis, 250, 41 * 60));
		// 31 km in 10 minutes is under 200 km/h, but farther than 30 km
		assertEquals(0, push(dis, 31000, 600));
	}
}
