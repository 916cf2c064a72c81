/*
 * Runs an HTTP server on localhost at the given port that serves the directory's catalogue.xml
 * with each ${base} replaced by its own address, files under /img/ as PNG, and a version given as
 * the hex CRC32 of the catalogue beside the system value. Every click query and each accepted
 * order query is kept in a synchronized list. An item click on a shop with a limit attribute
 * answers with the current time, an end time counted in hours from server start, the limit, and
 * that shop's order count.
 */
package com.norletor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the shop's server, which can't be had: serves the catalogue in stubs/, its images,
 * the data version, and records clicks and orders. Start: java stubs/com/norletor/stub/ShopServer.java
 * [port, default 8765 as the app's yuming] [system, default 1 as the manifest's versionCode].
 */
public class ShopServer {
	private final File dir;
	private final String base;
	private final long started = System.currentTimeMillis();
	private HttpServer http;
	public String system;
	/** Every click's query, in arrival order. */
	public final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<>());
	/** Every accepted order's query, in arrival order. */
	public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<>());

	public ShopServer(File dir, int port, String system) {
		this.dir = dir;
		this.base = "http://localhost:" + port;
		this.system = system;
		try {
			http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new ShopServer(new File("stubs"), port, args.length > 1 ? args[1] : "1");
		System.out.println("shop server on port " + port);
	}

	public void stop() {
		http.stop(0);
	}

	public File catalogue() {
		return new File(dir, "catalogue.xml");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals("/verison"))
				send(ex, 200, "text/plain", ("{\"version\":\"" + version() + "\",\"system\":\"" + system + "\"}").getBytes());
			else if (path.equals("/shops.xml"))
				send(ex, 200, "text/xml", xml().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/img/") && new File(dir, path).isFile())
				send(ex, 200, "image/png", Files.readAllBytes(new File(dir, path).toPath()));
			else if (path.equals("/click"))
				text(ex, click(q));
			else if (path.equals("/order"))
				text(ex, order(q));
			else
				text(ex, 404, "not found");
		} catch (Exception e) {
			text(ex, 500, "error");
		}
	}

	/** Changes whenever the catalogue file does. */
	private String version() throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(catalogue().toPath()));
		return Long.toHexString(crc.getValue());
	}

	private String xml() throws IOException {
		return new String(Files.readAllBytes(catalogue().toPath()), StandardCharsets.UTF_8).replace("${base}", base);
	}

	private String click(Map<String, String> q) throws Exception {
		clicks.add(q);
		Element shop = shop(q.get("id"));
		if ("item".equals(q.get("type")) && shop != null && shop.hasAttribute("limit")) {
			long end = started + Long.parseLong(shop.getAttribute("hours")) * 3600000L;
			return System.currentTimeMillis() + ":" + end + ":" + shop.getAttribute("limit") + ":" + buyers(q.get("id"));
		}
		return "ok";
	}

	private String order(Map<String, String> q) throws Exception {
		for (String k : new String[] { "id", "name", "phone", "address", "size", "sex" })
			if (q.get(k) == null || q.get(k).isEmpty())
				return "订单信息不全，未能提交";
		if (shop(q.get("id")) == null || !q.get("size").matches("\\d+") || !q.get("sex").matches("[01]"))
			return "订单信息有误，未能提交";
		orders.add(q);
		return "订购成功，我们会尽快与您联系";
	}

	private int buyers(String id) {
		int n = 0;
		synchronized (orders) {
			for (Map<String, String> o : orders)
				if (id.equals(o.get("id")))
					n++;
		}
		return n;
	}

	private Element shop(String id) throws Exception {
		NodeList shops = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml().getBytes(StandardCharsets.UTF_8))).getElementsByTagName("shop");
		for (int i = 0; i < shops.getLength(); i++)
			if (((Element) shops.item(i)).getAttribute("id").equals(id))
				return (Element) shops.item(i);
		return null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		text(ex, 200, body);
	}

	private static void text(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
