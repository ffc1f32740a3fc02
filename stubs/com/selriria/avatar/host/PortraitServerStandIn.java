// The stand-in for the portrait server, which cannot be had here: an HTTP server on 127.0.0.1 answering the app's /api calls and images from portrait_server.txt.
package com.selriria.avatar.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PortraitServerStandIn {

	/** MobileGetSharePortraits takes no page size; PortraitSelectorStore counts its pages by 40. */
	private static final int SHARE_PAGE_SIZE = 40;
	private static final Pattern IMAGE = Pattern.compile("/img/portrait/(\\d+)_(\\d+)[Xx](\\d+)\\.jpg");

	private static class Portrait {
		int id;
		int topicId;
		String tag = "";
		byte[] jpeg; // the uploaded bytes; null for a portrait drawn from its id
	}

	private static class Topic {
		int id;
		String name;
		final List<Portrait> portraits = new ArrayList<>();
	}

	private static class Account {
		String projectId;
		String address; // a mobile number or a mail address
		Portrait portrait; // the account's public portrait, or null
	}

	private static class User {
		String mobile, password, nickname;
		final List<Account> accounts = new ArrayList<>();
	}

	private final HttpServer server;
	private final Map<Integer, Topic> topics = new TreeMap<>();
	private final Map<Integer, Portrait> portraits = new TreeMap<>();
	private final List<Portrait> shared = new ArrayList<>();
	private final Map<String, User> users = new LinkedHashMap<>(); // by mobile
	private final Map<String, User> pending = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // mobile -> activation code
	private final Map<String, User> keys = new HashMap<>(); // user key -> signed-in user
	private final SecureRandom random = new SecureRandom();
	private String minVersion, updatePath;
	private int nextPortraitId = 1, nextProjectId = 1;

	private PortraitServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				PortraitServerStandIn.class.getResourceAsStream("portrait_server.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isBlank() && !line.startsWith("#")) {
					load(line.trim().split("\\|"));
				}
			}
		}
	}

	public static PortraitServerStandIn start() throws IOException {
		PortraitServerStandIn s = new PortraitServerStandIn();
		s.server.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String activationCode(String mobile) {
		return codes.get(mobile);
	}

	private void load(String[] f) {
		switch (f[0]) {
		case "update":
			minVersion = f[1];
			updatePath = f[2];
			break;
		case "topic":
			Topic t = new Topic();
			t.id = Integer.parseInt(f[1]);
			t.name = f[2];
			for (int n = 1; n <= Integer.parseInt(f[3]); n++) {
				Portrait p = add(t.id * 1000 + n, t.id);
				p.tag = t.name + " " + n;
				t.portraits.add(p);
			}
			topics.put(t.id, t);
			break;
		case "share":
			for (String range : f[1].split(",")) {
				String[] ends = range.split("-");
				for (int id = Integer.parseInt(ends[0]); id <= Integer.parseInt(ends[ends.length - 1]); id++) {
					if (portraits.containsKey(id)) {
						shared.add(portraits.get(id));
					}
				}
			}
			break;
		case "user":
			User u = new User();
			u.mobile = f[1];
			u.password = f[2];
			u.nickname = f[3];
			users.put(u.mobile, u);
			break;
		case "account":
			Account a = new Account();
			a.projectId = f[2];
			a.address = f[3];
			a.portrait = portraits.get(num(f[4], 0));
			users.get(f[1]).accounts.add(a);
			nextProjectId = Math.max(nextProjectId, num(a.projectId, 0) + 1);
			break;
		default:
			throw new IllegalArgumentException("portrait_server.txt: " + String.join("|", f));
		}
	}

	private Portrait add(int id, int topicId) {
		Portrait p = new Portrait();
		p.id = id;
		p.topicId = topicId;
		portraits.put(id, p);
		nextPortraitId = Math.max(nextPortraitId, id + 1);
		return p;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/img/")) {
				image(ex, path);
				return;
			}
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				q.putAll(params(new String(body, StandardCharsets.UTF_8)));
			}
			User user = keys.get(q.get("userkey"));
			String call = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
			String xml;
			switch (call) {
			case "mobilelogin": xml = login(q); break;
			case "mobilelogout": keys.remove(q.get("userkey")); xml = result("ErrorResult", "1", "注销成功"); break;
			case "usermobilenoregister": xml = register(q); break;
			case "checkmobileregistercode": xml = verify(q); break;
			case "mobilegettopicpagelist": xml = topicPage(q); break;
			case "mobilegetportraitpagelistbytopicid": xml = portraitPage(q); break;
			case "mobilegetshareportraits": xml = sharePage(q); break;
			case "mobilegettopicportraitlist": xml = topicPortraits(q); break;
			case "mobilegetportaitbyusernames": xml = byNames(q); break;
			case "mobilegetportaitbymobiles": xml = byMobiles(q); break;
			case "mobilegetpublicportrait": xml = user == null ? noLogin() : publicPortraits(user); break;
			case "mobilesetpublicportraitbyids":
				xml = user == null ? noLogin() : setPortrait(user, q.get("ids"), portraits.get(num(q.get("portraitId"), 0)));
				break;
			case "mobilsetpublicportraitbyupload":
				xml = user == null ? noLogin() : upload(user, q.get("ids"), part(type, body, "file1"));
				break;
			default:
				ex.sendResponseHeaders(404, -1);
				return;
			}
			send(ex, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private String login(Map<String, String> q) {
		if (minVersion != null && older(q.getOrDefault("ver", ""), minVersion)) {
			return "<Login><Code>2</Code><Description>请升级到新版本</Description><UpdateUrl>" + esc(url() + updatePath)
					+ "</UpdateUrl></Login>";
		}
		String name = q.getOrDefault("username", "");
		User u = users.get(name);
		if (u == null) {
			return result("Login", "0", pending.containsKey(name) ? "帐号未激活" : "用户不存在");
		}
		if (!md5(u.password).equalsIgnoreCase(q.getOrDefault("password", ""))) {
			return result("Login", "0", "密码错误");
		}
		String key = String.format("%032x", new BigInteger(128, random));
		keys.put(key, u);
		return "<Login><Code>1</Code><Description>登录成功</Description><NickName>" + esc(u.nickname)
				+ "</NickName><UserKey>" + key + "</UserKey></Login>";
	}

	private String register(Map<String, String> q) {
		String mobile = q.getOrDefault("mobileno", "");
		if (!isMobile(mobile)) {
			return result("Result", "0", "手机号码不正确");
		}
		if (users.containsKey(mobile)) {
			return result("Result", "0", "该手机号码已注册");
		}
		User u = new User();
		u.mobile = mobile;
		u.password = q.getOrDefault("password", "");
		u.nickname = q.getOrDefault("nickname", "");
		if (u.password.isEmpty() || u.nickname.isEmpty()) {
			return result("Result", "0", "呢称和密码不能为空");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		pending.put(mobile, u);
		codes.put(mobile, code);
		System.out.println("PortraitServerStandIn: activation code for " + mobile + " is " + code);
		return result("Result", "1", "注册成功，激活码已发到您的手机");
	}

	private String verify(Map<String, String> q) {
		String mobile = q.getOrDefault("mobileno", "");
		if (!pending.containsKey(mobile) || !codes.get(mobile).equals(q.get("code"))) {
			return result("Result", "0", "激活码错误");
		}
		User u = pending.remove(mobile);
		codes.remove(mobile);
		Account a = new Account();
		a.projectId = String.valueOf(nextProjectId++);
		a.address = mobile;
		u.accounts.add(a);
		users.put(mobile, u);
		return result("Result", "1", "激活成功");
	}

	private String topicPage(Map<String, String> q) {
		List<Topic> all = new ArrayList<>(topics.values());
		StringBuilder sb = new StringBuilder("<FaceTopic>");
		sb.append(el("ImageDomain", url() + "/")).append(el("RowCount", all.size()));
		for (Topic t : page(all, q.get("pagesize"), q.get("pageindex"))) {
			sb.append("<TopicItem>").append(el("Id", t.id)).append(el("Name", t.name)).append(el("Count", t.portraits.size()));
			if (!t.portraits.isEmpty()) {
				sb.append(el("CoverPath", path(t.portraits.get(0))));
			}
			sb.append("</TopicItem>");
		}
		return sb.append("</FaceTopic>").toString();
	}

	private String portraitPage(Map<String, String> q) {
		Topic t = topics.get(num(q.get("topicid"), 0));
		return portraitPage(t == null ? List.of() : t.portraits, q.get("pagesize"), q.get("pageindex"));
	}

	private String sharePage(Map<String, String> q) {
		return portraitPage(shared, String.valueOf(SHARE_PAGE_SIZE), q.get("pageIndex"));
	}

	private String portraitPage(List<Portrait> all, String size, String index) {
		StringBuilder sb = new StringBuilder("<TopicPortrait>");
		sb.append(el("RowCount", all.size())).append(el("ImageDomain", url() + "/"));
		page(all, size, index).forEach(p -> item(sb, p));
		return sb.append("</TopicPortrait>").toString();
	}

	private String topicPortraits(Map<String, String> q) {
		Topic t = topics.get(num(q.get("topicid"), 0));
		StringBuilder sb = new StringBuilder("<MobileGetTopicPortraitListResult>").append(el("ImageDomain", url() + "/"));
		if (t != null) {
			t.portraits.forEach(p -> item(sb, p));
		}
		return sb.append("</MobileGetTopicPortraitListResult>").toString();
	}

	private void item(StringBuilder sb, Portrait p) {
		sb.append("<PortraitItem>").append(el("Id", p.id)).append(el("TopicId", p.topicId)).append(el("Tag", p.tag))
				.append(el("PortraitPath", path(p))).append("</PortraitItem>");
	}

	/** nameStrings is "contactId=name@@@..." that the app URL-encodes before the form encodes it again. */
	private String byNames(Map<String, String> q) {
		String names = q.getOrDefault("nameStrings", "");
		if (names.contains("%")) {
			names = URLDecoder.decode(names, StandardCharsets.UTF_8);
		}
		StringBuilder sb = new StringBuilder("<UserNamePortraitList>").append(el("ImageDomain", url() + "/"));
		for (String[] pair : pairs(names)) {
			for (User u : users.values()) {
				Portrait p = u.nickname.equals(pair[1].trim()) ? publicPortrait(u) : null;
				if (p != null) {
					sb.append("<UserNameSearch>").append(el("Id", pair[0])).append(el("PortaitUrl", path(p))).append("</UserNameSearch>");
					break;
				}
			}
		}
		return sb.append("</UserNamePortraitList>").toString();
	}

	/** The mobiles come as "contactId=mobile@..." in the form field nameStrings. */
	private String byMobiles(Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<MobilePortraitList>").append(el("ImageDomain", url() + "/"));
		for (String[] pair : pairs(q.getOrDefault("nameStrings", q.getOrDefault("mobiles", "")))) {
			Portrait p = null;
			for (User u : users.values()) {
				for (Account a : u.accounts) {
					if (p == null && a.address.equals(pair[1].trim())) {
						p = a.portrait;
					}
				}
			}
			if (p != null) {
				sb.append("<PortraitWithMobileId>").append(el("Id", pair[0])).append(el("PortraitPath", path(p)))
						.append("</PortraitWithMobileId>");
			}
		}
		return sb.append("</MobilePortraitList>").toString();
	}

	private static List<String[]> pairs(String s) {
		List<String[]> list = new ArrayList<>();
		for (String entry : s.split("@")) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				list.add(new String[] { entry.substring(0, eq), entry.substring(eq + 1) });
			}
		}
		return list;
	}

	private static Portrait publicPortrait(User u) {
		return u.accounts.stream().map(a -> a.portrait).filter(p -> p != null).findFirst().orElse(null);
	}

	private String publicPortraits(User u) {
		StringBuilder sb = new StringBuilder("<PublicPortraits>");
		sb.append(el("Count", u.accounts.size())).append(el("ImageDomain", url() + "/"));
		for (Account a : u.accounts) {
			sb.append("<PublicPortrait>").append(el("ProjectId", a.projectId)).append(el("Description", a.address));
			if (a.portrait != null) {
				sb.append(el("PortraitId", a.portrait.id)).append(el("PortraitPath", path(a.portrait)));
			}
			sb.append("</PublicPortrait>");
		}
		return sb.append("</PublicPortraits>").toString();
	}

	/** ids as PortraitPubList sends them: a mobile account by its project id, any other by project id + "_1". */
	private String setPortrait(User u, String ids, Portrait p) {
		if (p == null) {
			return result("Result", "0", "没有这个头像");
		}
		List<Account> chosen = new ArrayList<>();
		for (String id : (ids == null ? "" : ids).split(",")) {
			Account found = null;
			for (Account a : u.accounts) {
				found = (a.projectId + (isMobile(a.address) ? "" : "_1")).equals(id.trim()) ? a : found;
			}
			if (found == null) {
				return result("Result", "0", "没有这个帐号: " + id);
			}
			chosen.add(found);
		}
		chosen.forEach(a -> a.portrait = p);
		return result("Result", "1", "设置成功");
	}

	private String upload(User u, String ids, byte[] jpeg) {
		if (jpeg == null || jpeg.length == 0) {
			return result("Result", "0", "没有收到图片");
		}
		Portrait p = new Portrait();
		p.id = nextPortraitId;
		p.jpeg = jpeg;
		String answer = setPortrait(u, ids, p);
		if (answer.contains("<Code>1</Code>")) {
			portraits.put(nextPortraitId++, p);
		}
		return answer;
	}

	/** The bytes of the multipart part with this name, the boundary taken from the Content-Type. */
	private static byte[] part(String type, byte[] body, String name) {
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		while (at >= 0) {
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int end = head < 0 ? -1 : indexOf(body, next, head + 4);
			if (end < 0) {
				return null;
			}
			if (new String(body, at, head - at, StandardCharsets.ISO_8859_1).contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(body, head + 4, end);
			}
			at = end + 2;
		}
		return null;
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The solid colour drawn for a portrait that was not uploaded, as 0xAARRGGBB. */
	public static int color(int portraitId) {
		return Color.getHSBColor((portraitId * 0.618034f) % 1f, 0.6f, 0.9f).getRGB();
	}

	/** A portrait's image at the size the URL asks: the uploaded bytes, or a solid colour drawn from its id. */
	private void image(HttpExchange ex, String path) throws IOException {
		Matcher m = IMAGE.matcher(path);
		Portrait p = m.matches() ? portraits.get(num(m.group(1), 0)) : null;
		if (p == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] jpeg = p.jpeg;
		if (jpeg == null) {
			int w = Math.min(Math.max(num(m.group(2), 1), 1), 400), h = Math.min(Math.max(num(m.group(3), 1), 1), 400);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int rgb = color(p.id);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			jpeg = out.toByteArray();
		}
		send(ex, "image/jpeg", jpeg);
	}

	private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static Map<String, String> params(String s) {
		Map<String, String> map = new HashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static <T> List<T> page(List<T> all, String size, String index) {
		int s = Math.max(num(size, 20), 1), from = (int) Math.min((Math.max(num(index, 1), 1) - 1L) * s, all.size());
		return all.subList(from, Math.min(from + s, all.size()));
	}

	private static String path(Portrait p) {
		return "img/portrait/" + p.id;
	}

	private static String noLogin() {
		return result("Result", "0", "请先登录");
	}

	private static String result(String root, String code, String description) {
		return "<" + root + ">" + el("Code", code) + el("Description", description) + "</" + root + ">";
	}

	private static String el(String tag, Object text) {
		return "<" + tag + ">" + esc(String.valueOf(text)) + "</" + tag + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean isMobile(String s) {
		return s.matches("^(13|15|18)\\d{9}$");
	}

	private static boolean older(String version, String min) {
		String[] a = version.split("\\."), b = min.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i], 0) : 0, y = i < b.length ? num(b[i], 0) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
