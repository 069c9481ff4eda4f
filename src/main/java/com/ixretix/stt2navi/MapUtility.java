/*
 * Builds a geocoding request from a place name, reads the whole JSON reply into a JSONObject and
 * pulls the status and the first result's coordinates out of it. getLocationInfo runs first, and
 * its result is then passed to getStatus and the two coordinate getters, which share one path to
 * the location object through the private helper.
 */
package com.ixretix.stt2navi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks a place name up on a geocoding web service that answers
 * {"status": "OK", "results": [{"geometry": {"location": {"lat": .., "lng": ..}}}]}.
 * The service's address is the system property stt2navi.geocode.url.
 */
public class MapUtility {

	private static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	public static JSONObject getLocationInfo(String address) throws Exception {
		// The property is read on every call, so setting it before a lookup sends that lookup to
		// another server; the name is URL-encoded as UTF-8, so spaces become "+".
		String url = System.getProperty("stt2navi.geocode.url", DEFAULT_URL)
				+ "?address=" + URLEncoder.encode(address, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Replies of 400 and above are read from the error stream, so the service's JSON error
			// body is still parsed instead of getInputStream throwing.
			InputStream in = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	public static String getStatus(JSONObject jo) throws JSONException {
		return jo.getString("status");
	}

	public static Double getGeoPoint_lon(JSONObject jo) throws JSONException {
		return location(jo).getDouble("lng");
	}

	public static Double getGeoPoint_lat(JSONObject jo) throws JSONException {
		return location(jo).getDouble("lat");
	}

	/**
	 * On an empty results array, as with ZERO_RESULTS, getJSONObject(0) throws JSONException, so
	 * check getStatus for OK before reading coordinates.
	 */
	private static JSONObject location(JSONObject jo) throws JSONException {
		return jo.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
	}
}
