/*
 * Stand-in for m.beemp3.com, which is gone and out of reach: a small working replacement that
 * serves the .mp3 files of one folder with the pages the app reads (search, download page with a
 * captcha, captcha check, get.php and the files). The app reaches it through the JVM's standard
 * proxy settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 * Run alone: java -cp <mp3agic jar>:target/test-classes beemp3.SiteServer <folder> <port>
 */
package beemp3;

import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SiteServer {
	private static final int PAGE_SIZE = 20;
	private final File folder;
	private final HttpServer server;
	private final Random random = new Random();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** The path and query of every request, in order. */
	public final List<String> requests = new ArrayList<String>();

	/** What the site remembers of one visitor, by the session cookie. */
	public static class Session {
		public String code;
		boolean passed;
		final Map<String, String> keys = new HashMap<String, String>();
	}

	public SiteServer(File folder, int port) throws IOException {
		this.folder = folder;
		// Binds to localhost only, unlike the public site, so the server answers requests from
		// this machine alone.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public Session session(String cookie) {
		return sessions.get(cookie);
	}

	public static void main(String[] args) throws IOException {
		SiteServer site = new SiteServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on port " + site.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		synchronized (requests) {
			requests.add(path + (query == null ? "" : "?" + query));
		}
		Map<String, String> params = parse(query);
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Session session = session(exchange);
		try {
			if (path.equals("/index.php"))
				page(exchange, search(params.get("q"), Integer.parseInt(params.get("p"))));
			else if (path.equals("/download.php"))
				page(exchange, download(session, params.get("file"), host));
			else if (path.equals("/captcha.php"))
				send(exchange, 200, "image/png", captcha(session));
			else if (path.equals("/chk_cd.php"))
				page(exchange, check(session, params.get("code")));
			else if (path.equals("/get.php")) {
				File file = file(params.get("file"));
				if (file != null && params.get("key").equals(session.keys.get(params.get("file"))))
					exchange.getResponseHeaders().add("Refresh", "0; url=" + link(host, file));
				page(exchange, "<html><body></body></html>");
			} else {
				File file = path.startsWith("/files/") ? file(id(path.substring(7))) : null;
				if (file != null)
					send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
				else
					send(exchange, 404, "text/html", new byte[0]);
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/html", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private Session session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			String id = cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1");
			if (sessions.containsKey(id))
				return sessions.get(id);
		}
		String id = Long.toHexString(random.nextLong());
		Session session = new Session();
		sessions.put(id, session);
		exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
		return session;
	}

	/** The files whose name holds every word of the query, ignoring case, one page of them. */
	private String search(String q, int page) throws IOException {
		String[] words = q.toLowerCase(Locale.US).trim().split("\\s+");
		List<File> hits = new ArrayList<File>();
		for (File f : mp3s()) {
			String name = f.getName().toLowerCase(Locale.US);
			boolean all = true;
			for (String word : words)
				all &= name.contains(word);
			if (all)
				hits.add(f);
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, hits.size()); i++) {
			String name = hits.get(i).getName().replaceAll("(?i)\\.mp3$", "");
			long seconds = length(hits.get(i));
			html.append("<div><a class=\"a-result-title\" href=\"download.php?file=")
					.append(id(hits.get(i).getName())).append("&amp;song=")
					.append(URLEncoder.encode(name, "UTF-8")).append("\">").append(name)
					.append(" mp3</a>\n<div class=\"r-item-stat\"><span>").append(seconds / 60)
					.append(String.format(":%02d", seconds % 60)).append("</span></div></div>\n");
		}
		return html.append("</body></html>").toString();
	}

	/**
	 * The download page: a captcha until the session has passed one; then the link itself for an
	 * even id, or, for an odd id or a file gone from the folder, the get.php form with its key.
	 */
	private String download(Session session, String id, String host) throws IOException {
		if (!session.passed)
			return "<html><body><img id=\"image_c\" src=\"captcha.php?r=" + random.nextInt(1000)
					+ "\"></body></html>";
		File file = file(id);
		String script;
		if (file != null && Integer.parseInt(id) % 2 == 0) {
			script = "var url='" + link(host, file) + "';";
		} else {
			int[] list = new int[8];
			for (int i = 0; i < list.length; i++)
				list[i] = 100000 + random.nextInt(900000);
			int second = 1 + random.nextInt(9);
			int first = second * random.nextInt(list.length) + random.nextInt(second);
			session.keys.put(id, String.valueOf(list[first / second]));
			script = "function go() { window.open('/index.php'); }\nvar url='';\n"
					+ "function dl(key) { window.open('/get.php?file=" + id + "&key=' + key); }\n"
					+ "function naxer() {\n    a=" + first + ";\n    b=" + second + ";\n    k="
					+ Arrays.toString(list).replace(" ", "") + ";\n    dl(k[a/b]);\n}";
		}
		return "<html><head><script>\n" + script + "\n</script></head><body></body></html>";
	}

	private byte[] captcha(Session session) throws IOException {
		session.code = String.valueOf(10000 + random.nextInt(90000));
		BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 40);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
		g.drawString(session.code, 12, 28);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private String check(Session session, String code) {
		session.passed |= session.code != null && session.code.equals(code);
		return session.passed ? "Done" : "Wrong code";
	}

	private File[] mp3s() {
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".mp3"));
		Arrays.sort(files);
		return files;
	}

	private static String id(String name) {
		return String.valueOf(name.hashCode() & 0x7fffffff);
	}

	private File file(String id) {
		for (File f : mp3s())
			if (id(f.getName()).equals(id))
				return f;
		return null;
	}

	private static String link(String host, File file) throws UnsupportedEncodingException {
		return host + "/files/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
	}

	private static long length(File file) throws IOException {
		try {
			return new Mp3File(file).getLengthInSeconds();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}

	private static void page(HttpExchange exchange, String html) throws IOException {
		send(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
