/*
 * Stand-in for the analytics reporting web API that the app signs in to, which can't be had here.
 * A small HTTP server on a free loopback port that answers every call the app makes from the data
 * file webapi-data.json beside it: companies and their version access, accounts with their
 * password hashes, report suites, mini reports, bookmark folders, dashboards and bookmarks. It
 * checks each call's one-time digest against the account, and works out each report's rows,
 * total and bar chart from the request's suite, report, dates and granularity.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiStandIn {
	/** The demo account that the README names. */
	public static final String DEMO_COMPANY = "demo";
	public static final String DEMO_USERNAME = "analyst";
	public static final String DEMO_PASSWORD = "demo123";

	private static final String REFUSED = "The username, company or password is not valid.";
	/** Values the app URL-encodes; the others (base64, dates) it sends as they are. */
	private static final Set<String> ENCODED = Set.of("company", "auth_username", "auth_created");
	private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
	private static final DateTimeFormatter ROW_DATE = DateTimeFormatter.ofPattern("MMM d", Locale.US);

	private final JSONObject data;
	private final HttpServer server;
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private WebApiStandIn(JSONObject data, HttpServer server) {
		this.data = data;
		this.server = server;
	}

	/**
	 * Starts on a free loopback port whose address holds no match of the app's "1.2" pattern,
	 * so that the app's rewrite of the endpoint reaches its version segment.
	 */
	public static WebApiStandIn start() throws IOException, JSONException {
		System.setProperty("java.awt.headless", "true");
		JSONObject data;
		try (InputStream in = WebApiStandIn.class.getResourceAsStream("/webapi-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		while (true) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			WebApiStandIn standIn = new WebApiStandIn(data, server);
			if (!Pattern.compile("1.2").matcher(standIn.domain() + "admin/").find()) {
				server.createContext("/", standIn::handle);
				server.start();
				return standIn;
			}
			server.stop(0);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** The address the app asks for a company's endpoint. */
	public String domain() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** The calls answered so far, each as "version method", e.g. "1.3 User.GetDashboardsAPI". */
	public List<String> calls() {
		return new ArrayList<String>(calls);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(key, ENCODED.contains(key) ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
		}
		String body;
		int status = 200;
		try {
			if (path.equals("/rest-api.html") && "Company.GetEndpoint".equals(query.get("method"))) {
				body = endpoint(query.get("company"));
			} else if (path.matches("/admin/1\\.[23]/rest/")) {
				calls.add(path.substring(7, 10) + " " + query.get("method"));
				body = call(query);
			} else {
				status = 404;
				body = error("Not found");
			}
		} catch (RuntimeException | JSONException | IOException e) {
			body = error("Bad request: " + e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The real service gives each company the address of the service that holds its data, but this
	 * gives every company listed in the data file the same address: this server's loopback port
	 * followed by admin/1.2/. A null or unlisted company gets an error object.
	 */
	private String endpoint(String company) throws JSONException {
		if (company == null || !data.getJSONObject("companies").has(company)) {
			return error("Unknown company: " + company);
		}
		return JSONObject.quote(domain() + "admin/1.2/");
	}

	private String call(Map<String, String> query) throws JSONException, IOException {
		String[] login = String.valueOf(query.get("auth_username")).split(":", 2);
		JSONObject companies = data.getJSONObject("companies");
		if (login.length < 2 || !companies.has(login[1])) {
			return error(REFUSED);
		}
		JSONObject company = companies.getJSONObject(login[1]);
		JSONObject account = company.getJSONObject("accounts").optJSONObject(login[0]);
		if (account == null || !digest(query, account.getString("password_hash")).equals(query.get("auth_digest"))) {
			return error(REFUSED);
		}
		String method = String.valueOf(query.get("method"));
		switch (method) {
		case "Company.GetVersionAccess":
			return company.getJSONArray("versions").toString();
		case "Company.GetReportSuites": {
			JSONArray suites = new JSONArray();
			for (String rsid : keys(company.getJSONObject("suites"))) {
				suites.put(suite(company, rsid));
			}
			return new JSONObject().put("report_suites", suites).toString();
		}
		case "User.GetLastUsedReportSuite":
			return new JSONObject().put("reportsuite", suite(company, account.getString("last_used_suite"))).toString();
		case "ReportSuite.GetAvailableMiniReports": {
			JSONArray miniReports = new JSONArray();
			JSONArray oids = suiteData(company, query.get("rsid_list[]")).getJSONArray("mini_reports");
			for (int i = 0; i < oids.length(); i++) {
				JSONObject metric = data.getJSONObject("metrics").getJSONObject(oids.getString(i));
				miniReports.put(new JSONObject().put("oid", oids.getString(i)).put("name", metric.getString("name"))
						.put("ec_unit", metric.getString("ec_unit")));
			}
			return new JSONObject().put("mini_reports", miniReports).toString();
		}
		case "Report.GetMiniReportJSON": {
			JSONObject asked = new JSONArray(decode(query.get("reports"))).getJSONObject(0);
			LocalDate from = LocalDate.parse(query.get("date_from"), APP_DATE);
			LocalDate to = LocalDate.parse(query.get("date_to"), APP_DATE);
			JSONObject report = report(company, query.get("rsid"), asked.get("oid").toString(), from, to,
					"hour".equals(query.get("gran")), query);
			return new JSONArray().put(report).toString();
		}
		case "User.GetBookmarkFolders": {
			JSONObject folders = new JSONObject();
			JSONArray list = company.getJSONArray("folders");
			for (int i = 0; i < list.length(); i++) {
				JSONObject folder = list.getJSONObject(i);
				folders.put("folder_" + (i + 1), new JSONObject().put("name", folder.getString("name"))
						.put("bookmarks", bookmarks(company, folder.getJSONArray("bookmarks"))));
			}
			return folders.toString();
		}
		case "User.GetDashboardsAPI": {
			JSONArray dashboards = new JSONArray();
			JSONArray list = company.getJSONArray("dashboards");
			for (int i = 0; i < list.length(); i++) {
				JSONObject dashboard = list.getJSONObject(i);
				dashboards.put(new JSONObject().put("name", dashboard.getString("name"))
						.put("reportlets", bookmarks(company, dashboard.getJSONArray("reportlets"))));
			}
			return dashboards.toString();
		}
		case "Report.GetReportJSON": {
			String id = new JSONArray(decode(query.get("bookmark_ids"))).get(0).toString();
			JSONObject bookmark = company.getJSONObject("bookmarks").getJSONObject(id);
			if (bookmark.has("notice")) {
				JSONObject failure = new JSONObject().put("failure", true).put("notice", bookmark.getString("notice"));
				return new JSONArray().put(new JSONObject().put("reports",
						new JSONArray().put(new JSONObject().put("json", failure)))).toString();
			}
			LocalDate to = LocalDate.now();
			LocalDate from = to.minusDays(bookmark.getInt("days") - 1);
			JSONObject report = report(company, bookmark.getString("rsid"), bookmark.getString("oid"), from, to,
					from.equals(to), query);
			report.put("period_from", from.format(SHOWN_DATE)).put("period_to", to.format(SHOWN_DATE));
			report.put("date_text", from.equals(to) ? to.format(SHOWN_DATE) : from.format(SHOWN_DATE) + " - " + to.format(SHOWN_DATE));
			return new JSONArray().put(report).toString();
		}
		default:
			return error("Unknown method: " + method);
		}
	}

	/** base64 of the lowercase hex SHA-1 of nonce + created + password hash. */
	private static String digest(Map<String, String> query, String passwordHash) {
		try {
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(
					(query.get("auth_nonce") + query.get("auth_created") + passwordHash).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(HexFormat.of().formatHex(sha1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject suite(JSONObject company, String rsid) throws JSONException {
		return new JSONObject().put("rsid", rsid).put("site_title", suiteData(company, rsid).getString("site_title"));
	}

	private static JSONObject suiteData(JSONObject company, String rsid) throws JSONException {
		return company.getJSONObject("suites").getJSONObject(rsid);
	}

	private static JSONArray bookmarks(JSONObject company, JSONArray ids) throws JSONException {
		JSONArray bookmarks = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject bookmark = company.getJSONObject("bookmarks").getJSONObject(ids.getString(i));
			bookmarks.put(new JSONObject().put("name", bookmark.getString("name")).put("id", ids.getString(i))
					.put("rsid", bookmark.getString("rsid")));
		}
		return bookmarks;
	}

	/**
	 * One row a day from {@code from} to {@code to}, or one an hour of {@code to}, then the total;
	 * with the chart when the request asks for one.
	 */
	private JSONObject report(JSONObject company, String rsid, String oid, LocalDate from, LocalDate to, boolean hourly,
			Map<String, String> query) throws JSONException, IOException {
		JSONObject metric = data.getJSONObject("metrics").getJSONObject(oid);
		double scale = suiteData(company, rsid).getDouble("scale");
		List<String> labels = new ArrayList<String>();
		List<Long> values = new ArrayList<Long>();
		if (hourly) {
			JSONArray profile = data.getJSONArray("hour_profile");
			int weights = 0;
			for (int h = 0; h < 24; h++) {
				weights += profile.getInt(h);
			}
			long day = dayValue(metric, scale, to);
			for (int h = 0; h < 24; h++) {
				labels.add(String.format("%02d:00", h));
				values.add(day * profile.getInt(h) / weights);
			}
		} else {
			for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
				labels.add(d.format(ROW_DATE));
				values.add(dayValue(metric, scale, d));
			}
		}
		String unit = metric.getString("ec_unit");
		JSONArray main = new JSONArray();
		long total = 0;
		for (int i = 0; i < values.size(); i++) {
			main.put(row(labels.get(i), "publishing_reportlet_data_table_body", values.get(i), "publishing_reportlet_data_table_body_event_count"));
			total += values.get(i);
		}
		JSONObject content = new JSONObject()
				.put("header", new JSONArray().put(row(hourly ? "Hour" : "Date", "publishing_reportlet_data_table_header",
						metric.getString("name") + (unit.isEmpty() ? "" : " (" + unit + ")"), "publishing_reportlet_data_table_header_event_count")))
				.put("main", main)
				.put("footer", new JSONArray().put(row("Total", "publishing_reportlet_data_table_footer", total, "publishing_reportlet_data_table_footer_event_count")));
		JSONObject report = new JSONObject().put("reports", new JSONArray().put(new JSONObject()
				.put("json", new JSONObject().put("content", content))));
		if ("1".equals(query.get("show_graph")) || "1".equals(query.get("Show_graph"))) {
			report.put("graph", new JSONObject().put("data", chart(values,
					Integer.parseInt(query.get("chart_width")), Integer.parseInt(query.get("chart_height")))));
		}
		return report;
	}

	/** A day's value: the metric's daily figure, scaled by the suite and varied by the date. */
	private static long dayValue(JSONObject metric, double scale, LocalDate day) throws JSONException {
		// The real service returns recorded traffic, but this figure is made up. The epoch day
		// times a fixed multiplier, plus the metric's daily figure, taken with floorMod 61, gives
		// 0 to 60, so the result runs from 0.7 to 1.3 times daily times scale; with daily 1000 and
		// scale 1, a spread of 30 gives 1000.
		long spread = Math.floorMod(day.toEpochDay() * 2654435761L + metric.getInt("daily"), 61);
		return Math.round(metric.getInt("daily") * scale * (0.7 + spread / 100.0));
	}

	private static JSONArray row(String label, String labelClass, Object value, String valueClass) throws JSONException {
		return new JSONArray().put(cell("100", label, labelClass)).put(cell("80", String.valueOf(value), valueClass));
	}

	private static JSONObject cell(String width, String value, String cls) throws JSONException {
		return new JSONObject().put("width", width).put("content", new JSONObject().put("value", value)).put("cls", cls);
	}

	/** A bar chart PNG of the values at the requested size, base64-encoded. */
	private static String chart(List<Long> values, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		long max = Math.max(1, Collections.max(values));
		int slot = Math.max(1, width / values.size());
		g.setColor(new Color(0x1E88E5));
		for (int i = 0; i < values.size(); i++) {
			int bar = (int) (values.get(i) * (height - 10) / max);
			g.fillRect(i * slot + slot / 5, height - bar, Math.max(1, slot * 3 / 5), bar);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		object.keys().forEachRemaining(keys::add);
		return keys;
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("error", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
