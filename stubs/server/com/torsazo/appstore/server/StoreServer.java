/*
 * A stand-in for the app store's server, for runs and tests here; no registry serves the real one.
 * It listens on 127.0.0.1 only:
 *   port 8088  the store (tv.appstore.example), JSON POSTs to /AppStore-Server/admin/app_server!<action>.action,
 *              "/" and "//" before admin/ alike; userManage.action goes to UserManageHandler.
 *   port 80    download.appstore.example and downloads.example: the client-update descriptor, a placeholder
 *              PNG for any image path, and APKs built with aapt on first request (Content-Length, Range).
 * Answers are computed from store-data.json beside this file plus what the clients did while it runs
 * (favourites, ratings, download counts). stubs/hosts maps the host names to 127.0.0.1.
 */
package com.torsazo.appstore.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class StoreServer {
	public static final int STORE_PORT = 8088, FILES_PORT = 80;
	public static final String OK = "RESULT_SUCCEEDED", FAILED = "RESULT_FAILED";
	/** Path of Configuration.CHECK_CLIENT_UPDATA. */
	public static final String CLIENT_UPDATE_PATH = "/clientUpdate/yysd002120130718/yysd002120130718.json";
	static final String DATA_FILE = "stubs/server/com/torsazo/appstore/server/store-data.json";
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
	static final String JSON_TYPE = "application/json; charset=UTF-8";
	/** The two servers, kept JVM-wide so that a copy of this class in another class loader takes them over. */
	static final String SERVERS_KEY = StoreServer.class.getName() + ".servers";
	/** The action each command is posted to (Configuration's URLs). */
	static final Map<String, String> ACTIONS = Map.ofEntries(
			Map.entry("COMMAND_CONNECT", "connection"),
			Map.entry("COMMAND_QUERY_NAVIGATION", "queryNavigation"),
			Map.entry("COMMAND_QUERY_NAVIGATION_APPS", "queryNavigationApps"),
			Map.entry("SEARCH_HOT_WORDS", "getHotWords"),
			Map.entry("COMMAND_QUERY_APPS_BY_KEYWORD", "queryAppsByKeyword"),
			Map.entry("COMMAND_QUERY_APPS", "queryAppDetail"),
			Map.entry("COMMAND_APPS_RECOMMEND", "queryAppsRecommed"),
			Map.entry("COMMAND_RANK_APP", "evaluate"),
			Map.entry("COMMAND_REQUEST_DOWNLOAD_URL", "download"),
			Map.entry("COMMAND_EXECUTE_FAVORITE_APPS", "executeFavoriteApps"),
			Map.entry("COMMAND_QUERY_FAVORITE_APPS", "queryFavoriteApps"),
			Map.entry("COMMAND_MANAGE_LOCAL_APPS", "manageLocalApps"));

	private static boolean started;
	private static HttpHandler userManage;
	private static JSONObject data, clientUpdate;
	private static String connectResult;
	private static final Map<String, Set<String>> favourites = new HashMap<>();
	private static final Map<String, List<Float>> ratings = new HashMap<>();
	private static final Map<String, Integer> downloads = new HashMap<>();
	private static final Map<String, byte[]> apks = new HashMap<>();
	private static final Set<String> cutShort = new HashSet<>();
	private static byte[] png;

	/** Starts both servers once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (started) return;
		try {
			reset();
			png = placeholderPng();
			userManage = new UserManageHandler();
			Object old = System.getProperties().get(SERVERS_KEY);
			HttpServer[] servers = old instanceof HttpServer[] ? (HttpServer[]) old
					: new HttpServer[] { bind(STORE_PORT), bind(FILES_PORT) };
			if (old != null) {
				servers[0].removeContext("/");
				servers[1].removeContext("/");
			}
			servers[0].createContext("/", StoreServer::store);
			servers[1].createContext("/", StoreServer::files);
			if (old == null) { // started from a daemon thread, so their dispatcher threads do not keep the JVM alive
				Thread t = new Thread(() -> { for (HttpServer s : servers) s.start(); });
				t.setDaemon(true);
				t.start();
				t.join();
				System.getProperties().put(SERVERS_KEY, servers);
			}
			started = true;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("store stand-in did not start", e);
		}
	}

	/** Back to the data file's state: no favourites, ratings or downloads, default descriptor, connect succeeds. */
	public static synchronized void reset() throws IOException {
		try (InputStream in = StoreServer.class.getResourceAsStream("store-data.json")) {
			byte[] b = in != null ? in.readAllBytes() : Files.readAllBytes(Path.of(DATA_FILE));
			data = JSON.parseObject(new String(b, StandardCharsets.UTF_8));
		}
		clientUpdate = new JSONObject().fluentPutAll(data.getJSONObject("clientUpdate"));
		connectResult = OK;
		favourites.clear();
		ratings.clear();
		downloads.clear();
		cutShort.clear();
	}

	/** Puts app ids into one of the local-apps answer's forced lists (forceInstall, forceUpdate, forceUninstall). */
	public static synchronized void setForced(String list, String... ids) {
		data.getJSONObject("forced").getJSONArray(list).addAll(List.of(ids));
	}

	/** Serves this package's APK cut short, as a broken upload would leave it. */
	public static synchronized void cutApkShort(String packageName) {
		cutShort.add(packageName);
	}

	/** Offers a client of this versionCode; forced makes every older installed version update (minVersionCode). */
	public static synchronized void setClientUpdate(int versionCode, boolean forced) {
		clientUpdate.put("versionCode", versionCode);
		clientUpdate.put("versionName", versionCode / 100 + "." + versionCode / 10 % 10 + "." + versionCode % 10);
		clientUpdate.put("minVersionCode", forced ? versionCode : 0);
	}

	/** The result COMMAND_CONNECT answers; null means RESULT_SUCCEEDED. */
	public static synchronized void setConnectResult(String result) {
		connectResult = result == null ? OK : result;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("store stand-in on 127.0.0.1:" + STORE_PORT + " and :" + FILES_PORT);
		Thread.currentThread().join();
	}

	static HttpServer bind(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "store-stand-in");
			t.setDaemon(true);
			return t;
		}));
		return s;
	}

	// ---- store host (port 8088) ----

	static void store(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			boolean post = "POST".equals(ex.getRequestMethod());
			if (post && path.endsWith("app_server!userManage.action")) {
				userManage.handle(ex);
				return;
			}
			if (!post) { // images and files answer on the store host too
				files(ex);
				return;
			}
			if (!path.startsWith("/AppStore-Server/admin/app_server!") || !path.endsWith(".action")) {
				send(ex, 404, "text/plain; charset=UTF-8", "no such action".getBytes(), false);
				return;
			}
			String action = path.substring(path.indexOf('!') + 1, path.length() - ".action".length());
			JSONObject client;
			try {
				client = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.getJSONObject("client");
				if (client == null) throw new IllegalArgumentException("no \"client\" object");
			} catch (RuntimeException e) {
				send(ex, 400, "text/plain; charset=UTF-8", ("bad request: " + e.getMessage()).getBytes(), false);
				return;
			}
			JSONObject out = new JSONObject();
			String result;
			try {
				result = answer(action, client, out);
			} catch (RuntimeException e) { // inputData of the wrong shape
				out.clear();
				result = FAILED;
			}
			JSONObject response = new JSONObject().fluentPut("command", client.get("command"))
					.fluentPut("result", result).fluentPut("outputData", out);
			JSONObject server = new JSONObject().fluentPut("id", client.get("id"))
					.fluentPut("pathNumber", client.get("pathNumber")).fluentPut("response", response);
			send(ex, 200, JSON_TYPE, JSON.toJSONString(new JSONObject().fluentPut("server", server))
					.getBytes(StandardCharsets.UTF_8), false);
		} finally {
			ex.close();
		}
	}

	/** Fills out for one command and returns its result. */
	static synchronized String answer(String action, JSONObject client, JSONObject out) {
		String command = client.getString("command");
		if (!action.equals(ACTIONS.get(command))) return FAILED;
		JSONObject in = client.getJSONObject("inputData");
		if (in == null) in = new JSONObject();
		JSONObject app = app(in.containsKey("appId") ? in.getString("appId") : in.getString("id"));
		switch (command) {
		case "COMMAND_CONNECT":
			return connectResult;
		case "COMMAND_QUERY_NAVIGATION": {
			JSONArray navigations = new JSONArray();
			for (Object o : data.getJSONArray("navigations")) {
				JSONObject n = new JSONObject().fluentPutAll((JSONObject) o);
				n.put("appNumber", apps(a -> inNavigation(a, n.getString("navigationCode"))).size());
				navigations.add(n);
			}
			navigations.sort(Comparator.comparingInt(n -> ((JSONObject) n).getIntValue("order")));
			out.put("navigations", navigations);
			return OK;
		}
		case "COMMAND_QUERY_NAVIGATION_APPS": {
			String navigation = in.getString("navigationId");
			return page(out, apps(a -> inNavigation(a, navigation)), in);
		}
		case "SEARCH_HOT_WORDS": {
			JSONArray words = new JSONArray();
			for (Object w : data.getJSONArray("hotWords")) words.add(new JSONObject().fluentPut("hotWord", w));
			out.put("hotWords", words);
			return OK;
		}
		case "COMMAND_QUERY_APPS_BY_KEYWORD": {
			String k = String.valueOf(in.getString("keyWord")).trim().toLowerCase(Locale.ROOT);
			return page(out, apps(a -> !k.isEmpty() && a.getString("appName").toLowerCase(Locale.ROOT).contains(k)), in);
		}
		case "COMMAND_QUERY_APPS":
			return app == null ? FAILED : page(out, List.of(app), in);
		case "COMMAND_APPS_RECOMMEND": {
			if (app == null) return FAILED;
			List<JSONObject> list = apps(a -> a != app && shareNavigation(a, app));
			list.addAll(apps(a -> a != app && !shareNavigation(a, app)));
			return page(out, list, in);
		}
		case "COMMAND_RANK_APP": {
			float rank;
			try {
				rank = Float.parseFloat(in.getString("rank"));
			} catch (RuntimeException e) {
				return FAILED;
			}
			if (app == null || !(rank >= 0 && rank <= 5)) return FAILED;
			ratings.computeIfAbsent(app.getString("id"), id -> new ArrayList<>()).add(rank);
			out.put("rank", rank(app));
			return OK;
		}
		case "COMMAND_REQUEST_DOWNLOAD_URL":
			if (app == null) return FAILED;
			downloads.merge(app.getString("id"), 1, Integer::sum);
			out.put("downloadUri", view(app).getString("downloadUri"));
			return OK;
		case "COMMAND_EXECUTE_FAVORITE_APPS": {
			if (app == null) return FAILED;
			Set<String> set = favourites.computeIfAbsent(client.getString("deviceId"), d -> new LinkedHashSet<>());
			String profile = in.getString("profile");
			if ("PROFILE_COLLECT_FAVORITE_APPS".equals(profile)) set.add(app.getString("id"));
			else if ("PROFILE_CANCEL_FAVORITE_APPS".equals(profile)) set.remove(app.getString("id"));
			else return FAILED;
			return OK;
		}
		case "COMMAND_QUERY_FAVORITE_APPS": {
			Set<String> set = favourites.getOrDefault(client.getString("deviceId"), Set.of());
			return page(out, apps(a -> set.contains(a.getString("id"))), in);
		}
		case "COMMAND_MANAGE_LOCAL_APPS": {
			Map<String, Integer> installed = new HashMap<>();
			JSONArray local = in.getJSONArray("localApps");
			for (int i = 0; local != null && i < local.size(); i++)
				installed.put(local.getJSONObject(i).getString("packageName"), local.getJSONObject(i).getIntValue("versionCode"));
			Predicate<JSONObject> isInstalled = a -> installed.containsKey(a.getString("packageName"));
			Predicate<JSONObject> isOlder = a -> isInstalled.test(a)
					&& a.getIntValue("versionCode") > installed.get(a.getString("packageName"));
			out.put("possibleUpdate", views(apps(isOlder)));
			out.put("forceUpdate", forced("forceUpdate", isOlder));
			out.put("forceInstall", forced("forceInstall", isInstalled.negate()));
			out.put("forceUninstall", forced("forceUninstall", isInstalled));
			return OK;
		}
		default:
			return FAILED;
		}
	}

	static JSONObject app(String id) {
		return id == null ? null : apps(a -> id.equals(a.getString("id"))).stream().findFirst().orElse(null);
	}

	/** The data file's apps that match, in file order. */
	static List<JSONObject> apps(Predicate<JSONObject> filter) {
		List<JSONObject> list = new ArrayList<>();
		for (Object o : data.getJSONArray("apps")) if (filter.test((JSONObject) o)) list.add((JSONObject) o);
		return list;
	}

	static boolean inNavigation(JSONObject app, String navigationCode) {
		return app.getJSONArray("navigations").contains(navigationCode);
	}

	static boolean shareNavigation(JSONObject a, JSONObject b) {
		for (Object n : a.getJSONArray("navigations")) if (inNavigation(b, (String) n)) return true;
		return false;
	}

	/** The apps of a data-file forced list (app ids) that pass the test. */
	static JSONArray forced(String list, Predicate<JSONObject> test) {
		List<JSONObject> picked = new ArrayList<>();
		for (Object id : data.getJSONObject("forced").getJSONArray(list)) {
			JSONObject a = app((String) id);
			if (a != null && test.test(a)) picked.add(a);
		}
		return views(picked);
	}

	/** One page (pageNo from 1; no pageSize means all) as apps plus queryAppsResult.count of the whole list. */
	static String page(JSONObject out, List<JSONObject> list, JSONObject in) {
		int size = in.getIntValue("pageSize") > 0 ? in.getIntValue("pageSize") : Math.max(1, list.size());
		int from = (Math.max(1, in.getIntValue("pageNo")) - 1) * size;
		out.put("apps", views(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))));
		out.put("queryAppsResult", new JSONObject().fluentPut("count", list.size()));
		return OK;
	}

	static JSONArray views(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		for (JSONObject a : list) array.add(view(a));
		return array;
	}

	/** An App as the client sees it: current rank and download count, downloadUri on the download host. */
	static JSONObject view(JSONObject app) {
		JSONObject v = new JSONObject().fluentPutAll(app);
		v.remove("navigations");
		v.put("rank", rank(app));
		v.put("downloadTimes", app.getIntValue("downloadTimes") + downloads.getOrDefault(app.getString("id"), 0));
		v.put("downloadUri", "http://downloads.example/apk/" + app.getString("packageName") + ".apk");
		return v;
	}

	/** The data file's rank and every rating received, averaged, to one decimal. */
	static String rank(JSONObject app) {
		float sum = app.getFloatValue("rank");
		List<Float> list = ratings.getOrDefault(app.getString("id"), List.of());
		for (float r : list) sum += r;
		return String.format(Locale.ROOT, "%.1f", sum / (1 + list.size()));
	}

	// ---- download hosts (port 80) ----

	static void files(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				send(ex, 405, "text/plain; charset=UTF-8", "GET only".getBytes(), false);
				return;
			}
			byte[] apk;
			if (path.equals(CLIENT_UPDATE_PATH)) {
				String descriptor;
				synchronized (StoreServer.class) {
					descriptor = clientUpdate.toJSONString();
				}
				send(ex, 200, JSON_TYPE, descriptor.getBytes(StandardCharsets.UTF_8), false);
			} else if (path.matches("(?i).+\\.(png|jpe?g|gif)")) {
				send(ex, 200, "image/png", png, true);
			} else if ((apk = apk(path)) != null) {
				send(ex, 200, "application/vnd.android.package-archive", apk, true);
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(), false);
			}
		} catch (IOException e) {
			// the client closed early, e.g. after the size probe
		} catch (RuntimeException e) { // aapt failed
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e.getMessage()).getBytes(), false);
		} finally {
			ex.close();
		}
	}

	/** The APK at this path, built once per package and version; null when the path names none. */
	static synchronized byte[] apk(String path) {
		JSONObject m = null, plugin = data.getJSONObject("plugin");
		if (path.startsWith("/apk/") && path.endsWith(".apk")) {
			String pkg = path.substring(5, path.length() - 4);
			m = apps(a -> pkg.equals(a.getString("packageName"))).stream().findFirst().orElse(null);
		} else if (path.equals(URI.create(clientUpdate.getString("url")).getPath())) {
			m = clientUpdate;
		} else if (path.equals(URI.create(plugin.getString("url")).getPath())) {
			m = plugin;
		}
		if (m == null) return null;
		String pkg = m.getString("packageName"), code = m.getString("versionCode"), name = m.getString("versionName");
		String key = pkg + "/" + code + "/" + name;
		byte[] b = apks.get(key);
		if (b != null) return cutShort.contains(pkg) ? Arrays.copyOf(b, b.length / 2) : b;
		Path dir = null;
		try {
			dir = Files.createTempDirectory("store-apk");
			Path manifest = dir.resolve("AndroidManifest.xml"), out = dir.resolve("app.apk");
			Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
					+ pkg + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + name + "\"><application/></manifest>\n");
			Process p = new ProcessBuilder("/usr/bin/aapt", "package", "-f", "-M", manifest.toString(), "-I", FRAMEWORK,
					"-F", out.toString()).redirectErrorStream(true).start();
			String log = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) throw new IllegalStateException("aapt failed for " + key + ": " + log);
			b = Files.readAllBytes(out);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("no APK for " + key, e);
		} finally {
			if (dir != null) {
				for (File f : dir.toFile().listFiles()) f.delete();
				dir.toFile().delete();
			}
		}
		apks.put(key, b);
		return cutShort.contains(pkg) ? Arrays.copyOf(b, b.length / 2) : b;
	}

	/** Sends b, or with ranged and a "Range: bytes=a-b" header the part asked for (206, Content-Range). */
	static void send(HttpExchange ex, int code, String type, byte[] b, boolean ranged) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		int from = 0, to = b.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (ranged) {
			h.set("Accept-Ranges", "bytes");
			if (range != null && range.matches("bytes=\\d{0,9}-\\d{0,9}") && !range.equals("bytes=-")) {
				String[] r = range.substring(6).split("-", -1);
				if (r[0].isEmpty()) from = Math.max(0, b.length - Integer.parseInt(r[1]));
				else from = Integer.parseInt(r[0]);
				if (!r[0].isEmpty() && !r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
				if (from > to) {
					h.set("Content-Range", "bytes */" + b.length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				code = 206;
				h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
			}
		}
		int length = to - from + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			h.set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, length);
		ex.getResponseBody().write(b, from, length);
	}

	static byte[] placeholderPng() throws IOException {
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 128; x++) image.setRGB(x, y, 0x2a6fdb + ((x + y) / 4 << 8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
