/*
 * Stand-in for the Omnik portal, which can't be had here: a small HTTP server (JDK only)
 * that answers the app's calls (shared GAPS.md E) from one data file, computing each answer
 * from the users, plants, inverters, readings and error records that the file holds.
 *
 * Run: java stubs/portal/PortalServer.java [port [data file]]
 * (defaults: 8080 and stubs/portal/portal.txt, from the project root; pictures are read from
 * the data file's folder)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PortalServer {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	// every record of the data file: kind -> rows of fields
	final Map<String, List<String[]>> data = new HashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();
	final File folder;

	PortalServer(File file) throws IOException {
		folder = file.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] f = line.split("\\|", -1);
				data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File file = new File(args.length > 1 ? args[1] : "stubs/portal/portal.txt");
		PortalServer portal = new PortalServer(file);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", portal::handle);
		server.start();
		System.out.println("portal stand-in on port " + port + " with " + file);
	}

	List<String[]> rows(String kind) {
		return data.getOrDefault(kind, List.of());
	}

	void handle(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		if (call.startsWith("pictures/")) {
			File pic = new File(folder, new File(call.substring(9)).getName());
			body = pic.isFile() ? Files.readAllBytes(pic.toPath()) : new byte[0];
			status = pic.isFile() ? 200 : 404;
			type = "image/png";
		} else {
			Map<String, String> q = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			Object answer;
			try {
				answer = answer(call, q);
			} catch (RuntimeException e) {
				answer = error("Bad request: " + e.getMessage());
			}
			body = json(answer).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	Object answer(String call, Map<String, String> q) {
		String user = q.getOrDefault("username", "");
		if (call.equals("login")) {
			for (String[] u : rows("user")) {
				if (u[1].equals(user) && md5(u[2]).equalsIgnoreCase(q.getOrDefault("password", ""))) {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, user);
					return map("userName", user, "token", token);
				}
			}
			return error("Wrong user name or password");
		}
		if (!user.equals(tokens.get(q.getOrDefault("token", "")))) {
			return error("Your session has expired, please log in again");
		}
		if (call.equals("logout")) {
			tokens.remove(q.get("token"));
			return map();
		}
		if (call.equals("plants")) {
			List<Object> stations = new ArrayList<>();
			for (String[] p : rows("plant")) {
				if (p[2].equals(user)) {
					stations.add(map("stationID", p[1], "name", p[3], "timezone", p[4], "country", p[5],
							"province", p[6], "city", p[7], "street", p[8], "pic", p[9], "unit", p[10],
							"power", fmt("%.0f", sum(last(p[1]), r -> r[3])), "longitude", p[14], "latitude", p[15]));
				}
			}
			return map("stations", stations);
		}
		String[] plant = null;
		for (String[] p : rows("plant")) {
			if (p[1].equals(q.get("stationID")) && p[2].equals(user)) {
				plant = p;
			}
		}
		if (plant == null) {
			return error("No such plant");
		}
		switch (call) {
		case "data":
			return data(plant);
		case "location":
			return map("stations", List.of(map("name", plant[3], "longitude", plant[14], "latitude", plant[15])));
		case "errors":
			return errors(plant, Integer.parseInt(q.get("page")), Integer.parseInt(q.get("size")));
		case "graph":
			return graph(plant, LocalDate.parse(q.get("date")), Integer.parseInt(q.get("type")));
		default:
			return error("Unknown call " + call);
		}
	}

	/** inverter|plant|id|sn|type|status */
	List<String[]> inverters(String plantId) {
		List<String[]> list = new ArrayList<>();
		for (String[] i : rows("inverter")) {
			if (i[1].equals(plantId)) {
				list.add(i);
			}
		}
		return list;
	}

	/** reading|sn|UTC time|power W|E-today kWh|E-total kWh, those of the plant's inverters */
	List<String[]> readings(String plantId) {
		List<String> sns = new ArrayList<>();
		for (String[] i : inverters(plantId)) {
			sns.add(i[3]);
		}
		List<String[]> list = new ArrayList<>();
		for (String[] r : rows("reading")) {
			if (sns.contains(r[1])) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparing(r -> r[2]));
		return list;
	}

	/** The last reading of each of the plant's inverters. */
	List<String[]> last(String plantId) {
		Map<String, String[]> last = new LinkedHashMap<>();
		for (String[] r : readings(plantId)) {
			last.put(r[1], r);
		}
		return new ArrayList<>(last.values());
	}

	Object data(String[] p) {
		double price = Double.parseDouble(p[11]), co2 = Double.parseDouble(p[12]), tree = Double.parseDouble(p[13]);
		List<String[]> last = last(p[1]);
		double etoday = sum(last, r -> r[4]), etotal = sum(last, r -> r[5]);
		List<Object> wifi = new ArrayList<>(), gprs = new ArrayList<>();
		String lastUpdated = "";
		for (String[] i : inverters(p[1])) {
			String[] r = last.stream().filter(x -> x[1].equals(i[3])).findFirst()
					.orElse(new String[] { "", i[3], "", "0", "0", "0" });
			lastUpdated = r[2].compareTo(lastUpdated) > 0 ? r[2] : lastUpdated;
			(i[4].equals("1") ? gprs : wifi).add(map("id", i[2], "sn", i[3], "status", i[5],
					"power", fmt("%.3f", Double.parseDouble(r[3]) / 1000), "eToday", r[4], "eTotal", r[5],
					"lastupdated", r[2], "type", Integer.parseInt(i[4])));
		}
		return map("income", map("actualPower", fmt("%.0f", sum(last, r -> r[3])),
				"todayIncome", fmt("%.2f", etoday * price), "totalIncome", fmt("%.2f", etotal * price),
				"etoday", fmt("%.2f", etoday), "etotal", fmt("%.1f", etotal)),
				"detail", map("commissioning", p[16], "capacity", p[17], "lastupdated", lastUpdated,
						"wifiList", wifi.isEmpty() ? List.of() : List.of(map("inverters", wifi)),
						"gprsList", gprs.isEmpty() ? List.of() : List.of(map("inverters", gprs))),
				"saving", map("today_reducedCo2", fmt("%.4f", etoday * co2), "total_reducedCo2", fmt("%.4f", etotal * co2),
						"today_savedTrees", fmt("%.4f", etoday * tree), "total_savedTrees", fmt("%.4f", etotal * tree)));
	}

	/** error|sn|UTC time|state|code|text, newest first, one page. */
	Object errors(String[] p, int page, int size) {
		List<String> sns = new ArrayList<>();
		for (String[] i : inverters(p[1])) {
			sns.add(i[3]);
		}
		List<String[]> all = new ArrayList<>();
		for (String[] e : rows("error")) {
			if (sns.contains(e[1])) {
				all.add(e);
			}
		}
		all.sort(Comparator.comparing((String[] e) -> e[2]).reversed());
		int from = (page - 1) * size;
		if (page < 1 || from >= all.size()) {
			return map("status", "false", "errorMsg", page == 1 ? "No errors" : "No more errors");
		}
		List<Object> list = new ArrayList<>();
		for (String[] e : all.subList(from, Math.min(from + size, all.size()))) {
			list.add(map("inverter", e[1], "DateTime", e[2], "state", e[3], "invErrorCode", e[4], "text", e[5]));
		}
		return map("status", "true", "errorMsg", "", "plantErrorList", list);
	}

	/**
	 * type 1: the day's readings (W, summed over inverters at each time); 2, 3, 4: kWh per
	 * day of the month (every day, from the 1st), month of the year, year, each dated at its
	 * local midnight in UTC.
	 * datepower: the period's kWh.
	 */
	Object graph(String[] p, LocalDate date, int type) {
		int zone = Integer.parseInt(p[4]);
		// local day -> inverter -> its last E-today of that day
		Map<LocalDate, Map<String, Double>> days = new TreeMap<>();
		Map<String, Double> dayPower = new TreeMap<>();
		for (String[] r : readings(p[1])) {
			LocalDateTime local = LocalDateTime.parse(r[2], TIME).plusHours(zone);
			days.computeIfAbsent(local.toLocalDate(), d -> new HashMap<>()).put(r[1], Double.parseDouble(r[4]));
			if (local.toLocalDate().equals(date)) {
				dayPower.merge(r[2], Double.parseDouble(r[3]), Double::sum);
			}
		}
		List<Object> points = new ArrayList<>();
		double total = 0;
		if (type == 1) {
			dayPower.forEach((t, w) -> points.add(map("datetime", t, "power", fmt("%.0f", w))));
			total = days.containsKey(date) ? days.get(date).values().stream().mapToDouble(x -> x).sum() : 0;
		} else {
			Map<LocalDate, Double> periods = new TreeMap<>();
			// the screens label month bar i as day i + 1: every day of the month, 0 without readings
			if (type == 2) {
				for (LocalDate d = date.withDayOfMonth(1); d.getMonth() == date.getMonth(); d = d.plusDays(1)) {
					periods.put(d, 0.0);
				}
			}
			for (Map.Entry<LocalDate, Map<String, Double>> d : days.entrySet()) {
				LocalDate day = d.getKey();
				LocalDate period = type == 2 ? day : type == 3 ? day.withDayOfMonth(1) : day.withDayOfYear(1);
				boolean inside = type == 4 || day.getYear() == date.getYear()
						&& (type == 3 || day.getMonth() == date.getMonth());
				if (inside) {
					periods.merge(period, d.getValue().values().stream().mapToDouble(x -> x).sum(), Double::sum);
				}
			}
			for (Map.Entry<LocalDate, Double> e : periods.entrySet()) {
				points.add(map("datetime", e.getKey().atStartOfDay().minusHours(zone).format(TIME),
						"power", fmt("%.2f", e.getValue())));
				total += e.getValue();
			}
		}
		return map("datepower", fmt("%.2f", total), "graphList", points);
	}

	static double sum(List<String[]> rows, Function<String[], String> field) {
		return rows.stream().mapToDouble(r -> Double.parseDouble(field.apply(r))).sum();
	}

	static String fmt(String pattern, double value) {
		return String.format(java.util.Locale.US, pattern, value);
	}

	static Map<String, Object> error(String message) {
		return map("errorMessage", message);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object x : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "").append(json(x));
			}
			return sb.append(']').toString();
		}
		if (o instanceof Number) {
			return o.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return sb.append('"').toString();
	}
}
