/*
 * Checks polyline decoding against known points, and that a failed route request gives an empty
 * route.
 */
package com.zenlalin.redcall.views.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.List;

import server.StubServer;

public class GoogleParserTest {

	@Test
	public void decodesAnEncodedPolyline() {
		List<LatLng> points = GoogleParser.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");

		// Deltas add up: the second point adds (2.2, -0.75) to (38.5, -120.2), giving (40.7,
		// -120.95).
		assertEquals(3, points.size());
		assertEquals(38.5, points.get(0).latitude, 1e-9);
		assertEquals(-120.2, points.get(0).longitude, 1e-9);
		assertEquals(40.7, points.get(1).latitude, 1e-9);
		assertEquals(-120.95, points.get(1).longitude, 1e-9);
		assertEquals(43.252, points.get(2).latitude, 1e-9);
		assertEquals(-126.453, points.get(2).longitude, 1e-9);
	}

	@Test
	public void refusedRequestGivesAnEmptyRoute() throws Exception {
		StubServer server = StubServer.start(0);
		try {
			// parse catches any failure or non-OK status, so the route comes back with no points.
			assertTrue(new GoogleParser("http://127.0.0.1:" + server.port() + "/maps/api/directions/json?origin=1,2").parse().getPoints().isEmpty());
		} finally {
			server.stop();
		}
	}
}
