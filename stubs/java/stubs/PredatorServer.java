// Stand-in for the app's server (predator-server.example, server.example and sightings.example, path
// /_predatorServer/), which can't be had. It answers on this machine (stubs/hosts points those names here)
// from the made-up offenders in stubs/data, keeps the sightings reported to it in memory, and serves
// the photos in stubs/data/photos.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredatorServer implements HttpHandler {
	static final Path DATA = Paths.get("stubs/data");
	static final String BASE = "http://server.example/_predatorServer/";
	static final double RADIUS_MILES = 25;
	static final String[] FIELDS = { "predId", "name", "age", "sex", "race", "risk", "risk_color", "street", "city",
			"state", "zip", "crime", "victim_minor", "lat", "lon" };
	private static boolean started;
	/** Each request as it came: its scheme, then its path and query. */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

	private final List<Map<String, String>> offenders = new ArrayList<>();
	private final List<Map<String, String>> sightings = new ArrayList<>();

	/** Starts the stand-in once on ports 80 and 443; where another copy holds them, that one serves. */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		PredatorServer handler = new PredatorServer();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			http.createContext("/_predatorServer/", handler);
			https.createContext("/_predatorServer/", handler);
			http.start();
			https.start();
		} catch (BindException e) {
			System.out.println("server stand-in: ports taken, the running one serves");
		}
	}

	PredatorServer() throws IOException {
		for (String line : Files.readAllLines(DATA.resolve("offenders.txt"))) {
			if (line.startsWith("#"))
				continue;
			String[] values = line.split(";");
			Map<String, String> offender = new HashMap<>();
			for (int i = 0; i < FIELDS.length; i++)
				offender.put(FIELDS[i], values[i]);
			offenders.add(offender);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		REQUESTS.add((exchange instanceof HttpsExchange ? "https:" : "http:") + exchange.getRequestURI());
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (path.startsWith("/_predatorServer/photos/")) {
			Path photo = DATA.resolve("photos").resolve(Paths.get(path).getFileName());
			body = Files.exists(photo) ? Files.readAllBytes(photo) : new byte[0];
			status = body.length > 0 ? 200 : 404;
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod()))
				query.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			try {
				body = answer(query).toString().getBytes(StandardCharsets.UTF_8);
			} catch (RuntimeException | JSONException e) {
				body = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
				status = 400;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> params(String encoded) {
		Map<String, String> params = new HashMap<>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return params;
	}

	synchronized JSONObject answer(Map<String, String> q) throws JSONException {
		if (q.containsKey("addReport"))
			return addReport(q);
		String what = String.valueOf(q.get("q"));
		if (what.equals("predatorProfile"))
			return new JSONObject().put("predatorProfile", profile(q.get("myId")));
		double lat = Double.parseDouble(q.get("myLat")), lon = Double.parseDouble(q.get("myLon"));
		List<JSONObject> rows = new ArrayList<>();
		if (what.equals("searchSightings")) {
			for (Map<String, String> s : sightings)
				if (miles(lat, lon, s) <= RADIUS_MILES)
					rows.add(sightingRow(s, lat, lon));
			if (rows.isEmpty())
				rows.add(new JSONObject().put("predId", "0").put("name", "No sightings near you").put("city", "")
						.put("state", "").put("zip", "").put("photoUrl", "").put("otherInfo", "None reported yet.")
						.put("otherInfoFull", "None reported yet.").put("lat", String.valueOf(lat))
						.put("lon", String.valueOf(lon)).put("distance", "0").put("dateReported", "")
						.put("empty", "empty"));
		} else {
			String name = q.containsKey("name") ? q.get("name").toLowerCase(Locale.ROOT) : null;
			if (name == null && !what.equals("radar") && !what.equals("surroundingPoints"))
				throw new IllegalArgumentException("unknown query " + what);
			for (Map<String, String> o : offenders)
				if (!o.get("predId").equals(q.get("exceptId")) && (name == null
						? miles(lat, lon, o) <= RADIUS_MILES : o.get("name").toLowerCase(Locale.ROOT).contains(name)))
					rows.add(pointRow(o, lat, lon));
		}
		rows.sort(Comparator.comparingDouble(r -> Double.parseDouble(r.optString("distance"))));
		return new JSONObject().put("surroundingPoints", new JSONArray(rows));
	}

	private JSONObject addReport(Map<String, String> q) throws JSONException {
		Map<String, String> offender = offender(q.get("id"));
		String report = q.getOrDefault("report", "").trim();
		Map<String, String> sighting = new HashMap<>();
		try {
			sighting.put("lat", String.valueOf(Double.parseDouble(q.get("lat"))));
			sighting.put("lon", String.valueOf(Double.parseDouble(q.get("lon"))));
		} catch (RuntimeException e) {
			offender = null;
		}
		if (offender == null || report.isEmpty())
			return new JSONObject().put("error", "A report needs an offender, a place and some text.");
		sighting.put("predId", offender.get("predId"));
		sighting.put("report", report);
		sighting.put("user", q.get("user"));
		sighting.put("dateReported", LocalDate.now().toString());
		sightings.add(sighting);
		return new JSONObject().put("success", "Thank you: your sighting of " + offender.get("name") + " was added.");
	}

	private JSONArray profile(String id) throws JSONException {
		JSONArray profile = new JSONArray();
		Map<String, String> o = offender(id);
		if (o != null) {
			JSONObject row = new JSONObject();
			for (String field : FIELDS)
				row.put(field, o.get(field));
			profile.put(row.put("photo", photo(o)).put("photo_full", photo(o)).put("latty", o.get("lat"))
					.put("lonny", o.get("lon")));
		}
		return profile;
	}

	private JSONObject pointRow(Map<String, String> o, double lat, double lon) throws JSONException {
		JSONObject row = new JSONObject();
		for (String field : new String[] { "predId", "lat", "lon", "name", "city", "state", "zip" })
			row.put(field, o.get(field));
		return row.put("photoUrl", photo(o)).put("distance", distance(lat, lon, o));
	}

	private JSONObject sightingRow(Map<String, String> s, double lat, double lon) throws JSONException {
		Map<String, String> o = offender(s.get("predId"));
		String report = s.get("report");
		JSONObject row = new JSONObject();
		for (String field : new String[] { "predId", "name", "city", "state", "zip" })
			row.put(field, o.get(field));
		return row.put("photoUrl", photo(o)).put("otherInfo", report.length() > 40 ? report.substring(0, 37) + "..." : report)
				.put("otherInfoFull", report).put("lat", s.get("lat")).put("lon", s.get("lon"))
				.put("distance", distance(lat, lon, s)).put("dateReported", s.get("dateReported")).put("empty", "no");
	}

	private Map<String, String> offender(String id) {
		for (Map<String, String> o : offenders)
			if (o.get("predId").equals(id))
				return o;
		return null;
	}

	private static String photo(Map<String, String> o) {
		return BASE + "photos/" + o.get("predId") + ".png";
	}

	private static String distance(double lat, double lon, Map<String, String> at) {
		return String.format(Locale.US, "%.5f", miles(lat, lon, at));
	}

	/** Great-circle distance in miles. */
	static double miles(double lat, double lon, Map<String, String> at) {
		double lat2 = Math.toRadians(Double.parseDouble(at.get("lat"))), lat1 = Math.toRadians(lat);
		double dLon = Math.toRadians(Double.parseDouble(at.get("lon")) - lon);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(a));
	}
}
