package stubserver;

// A stand-in for the outdoor club's server, written for this project (the real one is not
// available). It answers every address the app calls, in the JSON shape each caller parses,
// from in-memory state seeded from stubserver/seed.json (on the class path) and changed by the
// calls. It runs on the JDK's HTTP server, bound to 127.0.0.1 only, and serves the pictures it
// names as generated placeholder PNGs under /img/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	private static final int PAGE = 10;
	private static final long DAY = 86400L, HOUR = 3600L;

	/** Starts a server with fresh seeded state; port 0 picks a free port. */
	public static StubServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		StubServer server = new StubServer(port);
		System.setProperty("outdoor.server", server.url());
		return server;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.url());
		Thread.sleep(Long.MAX_VALUE);
	}

	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---------------------------------------------------------------- state

	static class User {
		int uid;
		String uname, mobile, password, email, sex, truename, idcard, location;
	}

	static class Point {
		String id, name, address, contact, phone, lng, lat;
	}

	static class Event {
		int id, uid, limit, dest, hot, days;
		boolean big, audit;
		String title, explain, contact, address, cost, costExplain, notice;
		long sTime, eTime, deadline, created;
		List<Point> points = new ArrayList<Point>();
		JSONObject maps, blocks;
		JSONArray banners;
	}

	static class SignUp {
		int event, uid;
		String truename, idcard, mobile, addressId, tradeNo;
		boolean pending, paid;
		long time;
	}

	static class Collect {
		int event, uid;
		long time;
	}

	static class Article {
		int id, event, type, uid, hits;
		boolean top;
		String title, intro, content;
		long created;
	}

	static class Notify {
		int id, uid;
		boolean read;
		String node, title, body;
		long ctime;
	}

	static class Msg {
		int id, from;
		String content;
		long mtime;
	}

	static class Conversation {
		int id, a, b;
		long ctime;
		List<Msg> msgs = new ArrayList<Msg>();
		/** per member: how many messages of msgs that member has seen */
		Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
	}

	static class Attach {
		int id, uid, w, h;
		String name, ext;
		byte[] data; // null: a generated placeholder of w x h
	}

	static class Feed {
		int id, uid, digg;
		String content, location;
		long time;
		List<Attach> pics = new ArrayList<Attach>();
		Set<String> likers = new HashSet<String>();
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final long t0 = System.currentTimeMillis() / 1000;
	private final JSONObject seed;
	private int nextId = 100;

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/** "token|secret" -> uid */
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();
	private final List<SignUp> signups = new ArrayList<SignUp>();
	private final List<Collect> collects = new ArrayList<Collect>();
	private final List<Article> articles = new ArrayList<Article>();
	private final List<Notify> notifies = new ArrayList<Notify>();
	private final List<Conversation> conversations = new ArrayList<Conversation>();
	private final List<Feed> feeds = new ArrayList<Feed>();
	private final Map<Integer, Attach> attaches = new HashMap<Integer, Attach>();
	/** devices that already got the first-start messages */
	private final Set<String> welcomed = new HashSet<String>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	private StubServer(int port) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json");
		if (in == null) {
			throw new IOException("stubserver/seed.json is not on the class path");
		}
		try {
			seed = new JSONObject(new String(readAll(in), "UTF-8"));
			load();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("bad seed.json: " + e, e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void load() throws Exception {
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.uid = o.getInt("uid");
			u.uname = o.getString("uname");
			u.mobile = o.getString("mobile");
			u.password = o.getString("password");
			u.email = o.optString("email");
			u.sex = o.optString("sex", "1");
			u.truename = o.optString("truename");
			u.idcard = o.optString("idcard");
			u.location = o.optString("location");
			users.put(u.uid, u);
		}
		a = seed.getJSONArray("events");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Event e = new Event();
			e.id = o.getInt("id");
			e.uid = o.getInt("uid");
			e.big = o.optBoolean("big");
			e.audit = o.optBoolean("audit");
			e.title = o.getString("title");
			e.explain = o.getString("explain");
			e.contact = o.getString("contact");
			e.address = o.getString("address");
			e.dest = o.getInt("dest");
			e.cost = o.getString("cost");
			e.costExplain = o.getString("costExplain");
			e.limit = o.getInt("limit");
			e.hot = o.getInt("hot");
			e.days = o.getInt("days");
			e.sTime = t0 + o.getInt("startDays") * DAY;
			e.eTime = e.sTime + e.days * DAY - HOUR;
			e.deadline = t0 + o.getInt("deadlineDays") * DAY;
			e.created = t0 - o.getInt("createdDaysAgo") * DAY;
			e.notice = o.optString("notice");
			e.maps = o.optJSONObject("maps");
			e.blocks = o.optJSONObject("blocks");
			e.banners = o.optJSONArray("banners");
			JSONArray pts = o.optJSONArray("points");
			for (int j = 0; pts != null && j < pts.length(); j++) {
				JSONObject po = pts.getJSONObject(j);
				Point p = new Point();
				p.id = po.getString("id");
				p.name = po.getString("name");
				p.address = po.getString("address");
				p.contact = po.getString("contact");
				p.phone = po.getString("phone");
				p.lng = po.getString("lng");
				p.lat = po.getString("lat");
				e.points.add(p);
			}
			events.put(e.id, e);
		}
		a = seed.getJSONArray("signups");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			SignUp s = new SignUp();
			s.event = o.getInt("event");
			s.uid = o.getInt("uid");
			s.truename = o.getString("truename");
			s.idcard = o.getString("idcard");
			s.mobile = o.getString("mobile");
			s.addressId = o.optString("address_id");
			s.pending = o.optBoolean("pending");
			s.time = t0 - o.getInt("hoursAgo") * HOUR;
			s.tradeNo = "OD" + s.event + "U" + s.uid + "T" + s.time;
			s.paid = o.optBoolean("paid") || !needsPay(events.get(s.event));
			signups.add(s);
		}
		a = seed.getJSONArray("collections");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Collect c = new Collect();
			c.event = o.getInt("event");
			c.uid = o.getInt("uid");
			c.time = t0 - o.getInt("hoursAgo") * HOUR;
			collects.add(c);
		}
		a = seed.getJSONArray("articles");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Article t = new Article();
			t.id = o.getInt("id");
			t.event = o.getInt("event");
			t.type = o.getInt("type");
			t.uid = o.getInt("uid");
			t.top = o.optBoolean("top");
			t.hits = o.optInt("hits");
			t.created = t0 - o.getInt("hoursAgo") * HOUR;
			t.title = o.getString("title");
			t.intro = o.getString("intro");
			t.content = o.getString("content");
			articles.add(t);
		}
		a = seed.getJSONArray("notifications");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Notify n = new Notify();
			n.id = o.getInt("id");
			n.uid = o.getInt("uid");
			n.node = o.getString("node");
			n.title = o.getString("title");
			n.body = o.getString("body");
			n.ctime = t0 - o.getInt("hoursAgo") * HOUR;
			n.read = o.optBoolean("read");
			notifies.add(n);
		}
		a = seed.getJSONArray("conversations");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Conversation c = new Conversation();
			c.id = o.getInt("id");
			c.a = o.getInt("a");
			c.b = o.getInt("b");
			JSONArray ms = o.getJSONArray("messages");
			for (int j = 0; j < ms.length(); j++) {
				JSONObject mo = ms.getJSONObject(j);
				Msg m = new Msg();
				m.id = ++nextId;
				m.from = mo.getInt("from");
				m.content = mo.getString("content");
				m.mtime = t0 - mo.getInt("minutesAgo") * 60L;
				c.msgs.add(m);
			}
			c.ctime = c.msgs.isEmpty() ? t0 : c.msgs.get(0).mtime;
			c.seen.put(c.a, o.optInt("readA"));
			c.seen.put(c.b, o.optInt("readB"));
			conversations.add(c);
		}
		a = seed.getJSONArray("feeds");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Feed f = new Feed();
			f.id = o.getInt("id");
			f.uid = o.getInt("uid");
			f.content = o.getString("content");
			f.location = o.optString("location");
			f.time = t0 - o.getInt("hoursAgo") * HOUR;
			f.digg = o.optInt("digg");
			JSONArray lb = o.optJSONArray("likedBy");
			for (int j = 0; lb != null && j < lb.length(); j++) {
				f.likers.add("u" + lb.getInt(j));
			}
			JSONArray ps = o.optJSONArray("pics");
			for (int j = 0; ps != null && j < ps.length(); j++) {
				Attach at = new Attach();
				at.id = ++nextId;
				at.uid = f.uid;
				at.w = ps.getJSONObject(j).getInt("w");
				at.h = ps.getJSONObject(j).getInt("h");
				at.ext = "png";
				at.name = "photo_" + at.id + ".png";
				attaches.put(at.id, at);
				f.pics.add(at);
			}
			feeds.add(f);
		}
		nextId += 100;
	}

	// ---------------------------------------------------------------- HTTP

	private static class Reply {
		int code = 200;
		String type;
		byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Map<String, String> p = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
			synchronized (this) {
				r = route(ex.getRequestURI().getPath(), p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply("text/plain; charset=utf-8", ("error: " + e).getBytes("UTF-8"));
			r.code = 500;
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(r.body);
		os.close();
	}

	private Reply route(String path, Map<String, String> p) throws Exception {
		if (path.startsWith("/img/")) {
			return image(path.substring(5));
		}
		if (path.equals("/files/outdoor.apk")) {
			return new Reply("application/vnd.android.package-archive", apk());
		}
		if (!path.equals("/") && !path.equals("/index.php")) {
			return notFound();
		}
		String key = lower(p.get("mod")) + "&" + lower(p.get("act"));
		switch (key) {
		case "oauth&authorize": return json(authorize(p));
		case "oauth&register": return json(register(p));
		case "user&show": return json(userShow(p));
		case "eventcond&geteventcond": return json(eventCond());
		case "index&index": return json(homeBlocks(bigEvent(null), null, false));
		case "event&event_timeline": return json(eventTimeline(p));
		case "event&bigevent": return json(bigEventPage(p));
		case "event&doaction": return json(signUpState(p));
		case "event&doaction2": return json(pickupPoints(p));
		case "event&checkfrom": return json(checkForm(p));
		case "event&doaction3": return json(signUp(p));
		case "event&payorder": return json(payOrder(p));
		case "event&dodelaction": return json(cancelSignUp(p));
		case "event&attention": return json(collect(p, true));
		case "event&delattention": return json(collect(p, false));
		case "event&personal": return json(personal(p));
		case "event&eventdetail": return html(eventPage(p));
		case "baigongli&notice": return json(notice(p));
		case "baigongli&map": return json(routeMap(p));
		case "article&atclist": return json(articleList(p));
		case "article&atcdetail": return html(articlePage(p));
		case "message&notify": return json(notifications(p));
		case "message&delntf": return json(deleteNotifications(p));
		case "message&msglist": return json(msgList(p));
		case "message&msgdetail": return json(msgDetail(p));
		case "message&postmsg": return json(postMsg(p));
		case "message&newmsg": return json(newMsg(p));
		case "message&client_in": return json(clientIn(p));
		case "pic&piclist": return json(picList(p));
		case "pic&picdetail": return json(picDetail(p));
		case "pic&like": return json(like(p));
		case "weibostatuses&user_timeline": return json(userTimeline(p));
		case "weibostatuses&destroy": return json(destroyFeed(p));
		case "weibostatuses&upload": return json(upload(p));
		case "weibostatuses&update": return json(postFeed(p));
		case "share&wbshare": return html(sharePage(p));
		case "other&version": return json(version());
		case "other&recommend":
		case "other&cooperate":
		case "other&feedback":
		case "other&about": return html(otherPage(lower(p.get("act"))));
		default: return notFound();
		}
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject authorize(Map<String, String> p) throws Exception {
		String login = str(p.get("login")).trim(), pw = str(p.get("login_password"));
		if (login.length() == 0 || pw.length() == 0) {
			return fail("请输入账号和密码");
		}
		for (User u : users.values()) {
			if ((login.equals(u.mobile) || login.equals(u.uname)) && pw.equals(u.password)) {
				return loginAnswer(u, "登录成功");
			}
		}
		return fail("账号或密码错误");
	}

	private JSONObject register(Map<String, String> p) throws Exception {
		String mobile = str(p.get("mobile")).trim(), pw = str(p.get("password"));
		String uname = str(p.get("uname")).trim();
		String sex = str(p.get("sex")).trim();
		if (uname.length() == 0) {
			return fail("请输入用户名");
		}
		if (!isMobile(mobile)) {
			return fail("手机号码格式错误");
		}
		if (pw.length() < 6) {
			return fail("密码至少6位");
		}
		if (!pw.equals(p.get("repassword"))) {
			return fail("两次输入的密码不一致");
		}
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) {
				return fail("该手机号已注册");
			}
			if (u.uname.equals(uname)) {
				return fail("该用户名已被使用");
			}
		}
		User u = new User();
		u.uid = 1;
		for (int id : users.keySet()) {
			u.uid = Math.max(u.uid, id + 1);
		}
		u.uname = uname;
		u.mobile = mobile;
		u.password = pw;
		u.email = "";
		u.sex = sex.length() > 0 ? sex : "1";
		u.truename = "";
		u.idcard = "";
		u.location = "";
		users.put(u.uid, u);
		addNotify(u.uid, "system", "欢迎加入一起走吧", "完善个人资料，报名你感兴趣的活动。");
		return loginAnswer(u, "注册成功");
	}

	private JSONObject loginAnswer(User u, String info) throws Exception {
		String token = randomHex(), secret = randomHex();
		tokens.put(token + "|" + secret, u.uid);
		JSONArray status = new JSONArray();
		for (Event e : events.values()) {
			if (e.big) {
				status.put(o("gid", e.id, "isSigned", findSignUp(e, u) != null, "name", e.title));
			}
		}
		return ok(info, o("oauth_token", token, "oauth_token_secret", secret, "uid", s(u.uid),
				"userInfo", userFull(u, true), "activityStatus", status));
	}

	private JSONObject userShow(Map<String, String> p) throws Exception {
		String id = str(p.get("user_id"));
		if (id.length() > 0) {
			User u = users.get(intOf(id, -1));
			return u == null ? fail("用户不存在") : ok("", userFull(u, u == caller(p)));
		}
		User me = caller(p);
		return me == null ? fail(loginError(p)) : ok("", userFull(me, true));
	}

	private JSONObject userFull(User u, boolean own) throws Exception {
		return o("uid", s(u.uid), "mobile", u.mobile, "uname", u.uname, "email", u.email, "sex", u.sex,
				"truename", own ? u.truename : "", "idcard", own ? u.idcard : "", "is_pc", "0",
				"avatar_middle", avatar(u), "avatar_small", avatar(u), "avatar_url", avatar(u),
				"space_link", "", "location", u.location);
	}

	private JSONObject userBrief(User u) throws Exception {
		return o("uid", s(u.uid), "mobile", u.mobile, "uname", u.uname, "email", u.email, "sex", u.sex,
				"location", u.location);
	}

	/** The user whose tokens came with the call, or null. */
	private User caller(Map<String, String> p) {
		Integer uid = tokens.get(str(p.get("oauth_token")) + "|" + str(p.get("oauth_token_secret")));
		return uid == null ? null : users.get(uid);
	}

	private static String loginError(Map<String, String> p) {
		return str(p.get("oauth_token")).length() == 0 ? "请先登录" : "登录已失效，请重新登录";
	}

	// ---------------------------------------------------------------- events

	private JSONObject eventCond() throws Exception {
		JSONObject f = seed.getJSONObject("filters"), data = new JSONObject();
		for (String name : new String[] { "order", "dest", "price", "days" }) {
			JSONArray in = f.getJSONArray(name), out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				out.put(o("id", in.getJSONObject(i).getInt("id"), "name", in.getJSONObject(i).getString("name")));
			}
			data.put(name, out);
		}
		return ok("", data);
	}

	private JSONObject eventTimeline(Map<String, String> p) throws Exception {
		User me = caller(p);
		int dest = intOf(p.get("dest"), 0);
		JSONObject price = filter("price", intOf(p.get("price"), 0)), days = filter("days", intOf(p.get("days"), 0));
		List<Event> list = new ArrayList<Event>();
		for (Event e : events.values()) {
			if ((dest <= 0 || e.dest == dest) && inRange(price, intOf(e.cost, 0)) && inRange(days, e.days)) {
				list.add(e);
			}
		}
		final int order = intOf(p.get("order"), 1);
		Collections.sort(list, new Comparator<Event>() {
			public int compare(Event x, Event y) {
				switch (order) {
				case 2: return Long.compare(x.sTime, y.sTime);
				case 3: return Integer.compare(intOf(x.cost, 0), intOf(y.cost, 0));
				case 4: return Integer.compare(signupCount(y), signupCount(x));
				default: return Long.compare(y.created, x.created);
				}
			}
		});
		int limit = Math.max(1, intOf(p.get("limit"), PAGE));
		List<Event> page = slice(list, intOf(p.get("page"), 1), limit);
		JSONArray data = new JSONArray();
		for (Event e : page) {
			data.put(eventJson(e, me));
		}
		return o("statecode", 1, "message", "", "count", page.size(), "totalPages", pages(list.size(), limit),
				"totalRows", list.size(), "update_time", s(now()), "data", data);
	}

	private JSONObject filter(String name, int id) throws Exception {
		JSONArray a = seed.getJSONObject("filters").getJSONArray(name);
		for (int i = 0; id > 0 && i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("id") == id) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean inRange(JSONObject f, int v) {
		return f == null || !f.has("min") || (v >= f.optInt("min") && v <= f.optInt("max"));
	}

	private JSONObject eventJson(Event e, User me) throws Exception {
		return o("id", e.id, "canJoin", canJoin(e), "event_cop", s(cop(e, me)), "uid", e.uid, "title", e.title,
				"explain", e.explain, "contact", e.contact, "sTime", s(e.sTime), "isHot", s(e.hot),
				"eTime", s(e.eTime), "address", e.address, "deadline", s(e.deadline),
				"joinCount", s(joinCount(e)), "attentionCount", s(collectCount(e)),
				"signupCount", s(signupCount(e)), "limitCount", s(e.limit), "commentCount", "0",
				"cost", e.cost, "costExplain", e.costExplain, "cover", img("cover_" + e.id),
				"isEvents", e.big ? "1" : "0", "user_info", userBrief(users.get(e.uid)));
	}

	/** 0 nothing, 1 collected, 2 joined, 3 sign-up under review */
	private int cop(Event e, User me) {
		if (me == null) {
			return 0;
		}
		SignUp s = findSignUp(e, me);
		if (s != null) {
			return s.pending ? 3 : 2;
		}
		return findCollect(e, me) != null ? 1 : 0;
	}

	private boolean canJoin(Event e) {
		return now() < e.deadline && signupCount(e) < e.limit;
	}

	private static boolean needsPay(Event e) {
		return e != null && e.big && intOf(e.cost, 0) > 0;
	}

	private int signupCount(Event e) {
		int n = 0;
		for (SignUp s : signups) {
			if (s.event == e.id) {
				n++;
			}
		}
		return n;
	}

	private int joinCount(Event e) {
		int n = 0;
		for (SignUp s : signups) {
			if (s.event == e.id && !s.pending) {
				n++;
			}
		}
		return n;
	}

	private int collectCount(Event e) {
		int n = 0;
		for (Collect c : collects) {
			if (c.event == e.id) {
				n++;
			}
		}
		return n;
	}

	private SignUp findSignUp(Event e, User u) {
		for (SignUp s : signups) {
			if (s.event == e.id && s.uid == u.uid) {
				return s;
			}
		}
		return null;
	}

	private Collect findCollect(Event e, User u) {
		for (Collect c : collects) {
			if (c.event == e.id && c.uid == u.uid) {
				return c;
			}
		}
		return null;
	}

	/** The event of that id; with no id, the (first) big event. */
	private Event bigEvent(String id) {
		if (str(id).length() > 0) {
			return events.get(intOf(id, -1));
		}
		for (Event e : events.values()) {
			if (e.big) {
				return e;
			}
		}
		return null;
	}

	/** The blocks of a big event's home page (Index&index, event&bigevent). */
	private JSONObject homeBlocks(Event e, User me, boolean withCounts) throws Exception {
		if (e == null) {
			return fail("活动不存在");
		}
		JSONArray pics = new JSONArray();
		for (int i = 0; e.banners != null && i < e.banners.length(); i++) {
			JSONObject b = e.banners.getJSONObject(i);
			int art = b.optInt("article");
			pics.put(o("pic", img(b.getString("pic")), "title", b.getString("title"),
					"url", art > 0 ? base + "/index.php?app=api&mod=Article&act=atcDetail&id=" + art : ""));
		}
		JSONObject data = new JSONObject();
		if (withCounts) {
			data.put("isJoined", me != null && findSignUp(e, me) != null ? 1 : 0);
			data.put("numRemain", Math.max(0, e.limit - signupCount(e)));
		}
		data.put("Block1", o("state", now() < e.sTime ? 1 : 0, "title", e.title, "starttime", s(e.sTime),
				"pic_list", pics));
		for (int i = 2; i <= 6; i++) {
			String name = "Block" + i;
			String title = e.blocks == null ? "" : e.blocks.optString(name);
			data.put(name, o("state", i == 6 ? (canJoin(e) ? 1 : 0) : 1, "title", title));
		}
		return ok("", data);
	}

	private JSONObject bigEventPage(Map<String, String> p) throws Exception {
		return homeBlocks(bigEvent(p.get("id")), caller(p), true);
	}

	private JSONObject signUpState(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return failc(loginError(p));
		}
		Event e = bigEvent(p.get("id"));
		if (e == null) {
			return failc("活动不存在");
		}
		SignUp s = findSignUp(e, me);
		return o("statecode", 1, "message", "", "event_add", s != null ? "1" : "0",
				"pay_status", s != null && s.paid ? "1" : "0");
	}

	private JSONObject pickupPoints(Map<String, String> p) throws Exception {
		Event e = bigEvent(p.get("id"));
		if (e == null) {
			return failc("活动不存在");
		}
		return o("statecode", 1, "message", "", "data", o("address_list", pointsJson(e)));
	}

	private JSONArray pointsJson(Event e) throws Exception {
		JSONArray a = new JSONArray();
		for (Point pt : e.points) {
			a.put(o("id", pt.id, "name", pt.name, "address", pt.address, "contact", pt.contact, "phone", pt.phone,
					"lng", pt.lng, "lat", pt.lat));
		}
		return a;
	}

	/** The reason a sign-up by me with these fields is refused, or null. */
	private String signUpError(Event e, User me, Map<String, String> p) {
		if (e == null) {
			return "活动不存在";
		}
		if (findSignUp(e, me) != null) {
			return "你已报名此活动";
		}
		if (now() >= e.deadline) {
			return "报名已截止";
		}
		if (signupCount(e) >= e.limit) {
			return "名额已满";
		}
		if (str(p.get("truename")).trim().length() == 0) {
			return "请输入真实姓名";
		}
		String id = str(p.get("idcard")).trim();
		if (!id.matches("[0-9]{17}[0-9Xx]")) {
			return "身份证号码错误";
		}
		if (!isMobile(str(p.get("mobile")).trim())) {
			return "手机号码格式错误";
		}
		for (SignUp s : signups) {
			if (s.event == e.id && s.idcard.equalsIgnoreCase(id)) {
				return "该身份证号已报名此活动";
			}
		}
		return null;
	}

	private JSONObject checkForm(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return failc(loginError(p));
		}
		Event e = bigEvent(p.get("id"));
		String error = signUpError(e, me, p);
		if (error != null) {
			return failc(error);
		}
		return o("statecode", 1, "message", "信息正确", "data", o("address_list", pointsJson(e)));
	}

	private JSONObject signUp(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return failc(loginError(p));
		}
		Event e = bigEvent(p.get("id"));
		String error = signUpError(e, me, p);
		Point point = null;
		if (error == null && !e.points.isEmpty()) {
			for (Point pt : e.points) {
				if (pt.id.equals(p.get("address_id"))) {
					point = pt;
				}
			}
			if (point == null) {
				error = str(p.get("address_id")).length() == 0 ? "请选择物资领取点" : "物资领取点不存在";
			}
		}
		if (error != null) {
			return failc(error);
		}
		SignUp s = new SignUp();
		s.event = e.id;
		s.uid = me.uid;
		s.truename = p.get("truename").trim();
		s.idcard = p.get("idcard").trim();
		s.mobile = p.get("mobile").trim();
		s.addressId = point == null ? "" : point.id;
		s.pending = e.audit;
		s.paid = !needsPay(e);
		s.time = now();
		s.tradeNo = "OD" + e.id + "U" + me.uid + "T" + s.time;
		signups.add(s);
		String message;
		if (s.pending) {
			message = "报名已提交，请等待领队审核";
			addNotify(me.uid, "event_signup", "报名待审核：" + e.title, "领队审核后会通知你。");
		} else {
			message = s.paid ? "报名成功！" : "报名成功，请支付报名费";
			addNotify(me.uid, "event_signup", "你已成功报名：" + e.title,
					point == null ? "请按时到 " + e.address + " 集合。" : "请到" + point.name + "（" + point.address + "）领取物资。");
		}
		JSONObject data = o("event_cop", s(cop(e, me)));
		if (!s.paid) {
			data.put("order", order(e, s));
		}
		return o("statecode", 1, "message", message, "data", data);
	}

	private JSONObject order(Event e, SignUp s) throws Exception {
		String body = "报名人：" + s.truename;
		for (Point pt : e.points) {
			if (pt.id.equals(s.addressId)) {
				body += "，领取点：" + pt.name;
			}
		}
		return o("payServerUrl", base + "/pay", "out_trade_no", s.tradeNo, "subject", e.title + " 报名费",
				"body", body, "total_fee", e.cost);
	}

	/** Answers both status/info and statecode/message, as its callers read either pair. */
	private JSONObject payOrder(Map<String, String> p) throws Exception {
		User me = caller(p);
		String error = null;
		Event e = bigEvent(p.get("id"));
		SignUp s = null;
		if (me == null) {
			error = loginError(p);
		} else if (e == null) {
			error = "活动不存在";
		} else if ((s = findSignUp(e, me)) == null) {
			error = "你还没有报名此活动";
		} else if (s.paid) {
			error = "报名费已支付";
		}
		if (error != null) {
			return o("status", 0, "info", error, "statecode", 0, "message", error);
		}
		return o("status", 1, "info", "", "statecode", 1, "message", "", "data", o("order", order(e, s)));
	}

	private JSONObject cancelSignUp(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return failc(loginError(p));
		}
		Event e = bigEvent(p.get("id"));
		if (e == null) {
			return failc("活动不存在");
		}
		SignUp s = findSignUp(e, me);
		if (s == null) {
			return failc("你没有报名此活动");
		}
		signups.remove(s);
		addNotify(me.uid, "event_signup", "你已取消报名：" + e.title, "欢迎下次再来。");
		return o("statecode", 1, "message", "已取消报名");
	}

	private JSONObject collect(Map<String, String> p, boolean add) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		Event e = bigEvent(p.get("id"));
		if (e == null) {
			return fail("活动不存在");
		}
		Collect c = findCollect(e, me);
		if (add) {
			if (c != null) {
				return fail("你已收藏此活动");
			}
			c = new Collect();
			c.event = e.id;
			c.uid = me.uid;
			c.time = now();
			collects.add(c);
			return ok("收藏成功", null);
		}
		if (c == null) {
			return fail("你没有收藏此活动");
		}
		collects.remove(c);
		return ok("已取消收藏", null);
	}

	private JSONObject personal(Map<String, String> p) throws Exception {
		final User me = caller(p);
		if (me == null) {
			return failc(loginError(p));
		}
		final Map<Event, Long> joined = new HashMap<Event, Long>();
		for (Event e : events.values()) {
			SignUp s = findSignUp(e, me);
			Collect c = findCollect(e, me);
			if (s != null || c != null) {
				joined.put(e, s != null ? s.time : c.time);
			}
		}
		List<Event> list = new ArrayList<Event>(joined.keySet());
		Collections.sort(list, new Comparator<Event>() {
			public int compare(Event x, Event y) {
				return Long.compare(joined.get(y), joined.get(x));
			}
		});
		List<Event> page = slice(list, intOf(p.get("page"), 1), PAGE);
		JSONArray data = new JSONArray();
		for (Event e : page) {
			SignUp s = findSignUp(e, me);
			JSONObject o = eventJson(e, me);
			o.put("jointime", s(joined.get(e)));
			o.put("hasMember", s != null ? "1" : "0");
			o.put("pay_status", s != null && s.paid ? "1" : "0");
			o.put("opts", o("allow", "1", "friend", "0"));
			data.put(o);
		}
		return o("statecode", 1, "message", "", "count", page.size(), "totalPages", pages(list.size(), PAGE),
				"totalRows", list.size(), "data", data);
	}

	private JSONObject notice(Map<String, String> p) throws Exception {
		Event e = bigEvent(p.get("id"));
		if (e == null || str(e.notice).length() == 0) {
			return fail(e == null ? "活动不存在" : "暂无服务条款");
		}
		return ok("", o("notice", e.notice));
	}

	private JSONObject routeMap(Map<String, String> p) throws Exception {
		Event e = bigEvent(p.get("id"));
		String type = str(p.get("type")).length() == 0 ? "0" : p.get("type");
		if (e == null || e.maps == null || !e.maps.has(type)) {
			return fail("暂无线路图");
		}
		return ok("", o("map", img(e.maps.getString(type))));
	}

	private String eventPage(Map<String, String> p) throws Exception {
		Event e = events.get(intOf(p.get("id"), -1));
		if (e == null) {
			return page("活动不存在", "<p>活动不存在或已删除。</p>");
		}
		User org = users.get(e.uid);
		return page(e.title, "<img src=\"" + img("cover_" + e.id) + "\" style=\"width:100%\"/>"
				+ "<p>" + esc(e.explain) + "</p>"
				+ "<p>时间：" + date(e.sTime) + " ~ " + date(e.eTime) + "</p>"
				+ "<p>地点：" + esc(e.address) + "</p>"
				+ "<p>费用：￥" + esc(e.cost) + "（" + esc(e.costExplain) + "）</p>"
				+ "<p>报名截止：" + date(e.deadline) + "，已报名 " + signupCount(e) + "/" + e.limit + "</p>"
				+ "<p>组织者：" + esc(org.uname) + "，联系：" + esc(e.contact) + "</p>");
	}

	// ---------------------------------------------------------------- articles

	private JSONObject articleList(Map<String, String> p) throws Exception {
		Event e = bigEvent(p.get("id"));
		int type = intOf(p.get("t"), 6);
		List<Article> list = new ArrayList<Article>();
		for (Article a : articles) {
			if (e != null && a.event == e.id && a.type == type) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<Article>() {
			public int compare(Article x, Article y) {
				if (x.top != y.top) {
					return x.top ? -1 : 1;
				}
				return Long.compare(y.created, x.created);
			}
		});
		int start = Math.max(0, intOf(p.get("start"), 0)), limit = Math.max(1, intOf(p.get("limit"), PAGE));
		JSONArray out = new JSONArray();
		for (int i = start; i < list.size() && i < start + limit; i++) {
			Article a = list.get(i);
			User u = users.get(a.uid);
			out.put(o("news_id", s(a.id), "type_id", s(a.type), "uid", s(a.uid), "news_title", a.title,
					"news_content", a.content, "image", "", "state", "1", "is_top", a.top ? "1" : "0",
					"hits", s(a.hits), "is_del", "0", "created", s(a.created), "updated", s(a.created),
					"title_intro", a.intro, "content_intro", a.intro, "comment_count", "0",
					"uname", u.uname, "avatar", avatar(u)));
		}
		JSONObject r = ok("", o("count", list.size(), "list", out));
		r.put("update_time", s(now()));
		return r;
	}

	private String articlePage(Map<String, String> p) throws Exception {
		for (Article a : articles) {
			if (a.id == intOf(p.get("id"), -1)) {
				a.hits++;
				return page(a.title, "<p style=\"color:#888\">" + esc(users.get(a.uid).uname) + " " + date(a.created)
						+ " 阅读 " + a.hits + "</p><p>" + esc(a.content) + "</p>");
			}
		}
		return page("文章不存在", "<p>文章不存在或已删除。</p>");
	}

	// ---------------------------------------------------------------- notifications and messages

	private void addNotify(int uid, String node, String title, String body) {
		Notify n = new Notify();
		n.id = ++nextId;
		n.uid = uid;
		n.node = node;
		n.title = title;
		n.body = body;
		n.ctime = now();
		notifies.add(n);
	}

	private List<Notify> notifiesOf(User me) {
		List<Notify> list = new ArrayList<Notify>();
		for (Notify n : notifies) {
			if (n.uid == me.uid) {
				list.add(n);
			}
		}
		Collections.sort(list, new Comparator<Notify>() {
			public int compare(Notify x, Notify y) {
				return x.ctime != y.ctime ? Long.compare(y.ctime, x.ctime) : y.id - x.id;
			}
		});
		return list;
	}

	private JSONObject notifications(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		List<Notify> list = notifiesOf(me);
		List<Notify> page = slice(list, intOf(p.get("page"), 1), PAGE);
		JSONArray data = new JSONArray();
		for (Notify n : page) {
			data.put(o("id", s(n.id), "uid", s(n.uid), "node", n.node, "appname", "event", "title", n.title,
					"body", n.body, "ctime", s(n.ctime), "is_read", n.read ? "1" : "0"));
			n.read = true;
		}
		JSONObject r = ok("", o("count", page.size(), "totalPages", pages(list.size(), PAGE),
				"totalRows", list.size(), "data", data));
		r.put("update_time", s(now()));
		return r;
	}

	private JSONObject deleteNotifications(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		Set<String> ids = new HashSet<String>();
		Collections.addAll(ids, str(p.get("id")).split("\\|"));
		int removed = 0;
		for (Iterator<Notify> it = notifies.iterator(); it.hasNext();) {
			Notify n = it.next();
			if (n.uid == me.uid && ids.contains(s(n.id))) {
				it.remove();
				removed++;
			}
		}
		return removed == 0 ? fail("没有找到要删除的消息") : ok("删除成功", null);
	}

	private List<Conversation> conversationsOf(User me) {
		List<Conversation> list = new ArrayList<Conversation>();
		for (Conversation c : conversations) {
			if ((c.a == me.uid || c.b == me.uid) && !c.msgs.isEmpty()) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Conversation>() {
			public int compare(Conversation x, Conversation y) {
				return Long.compare(last(y).mtime, last(x).mtime);
			}
		});
		return list;
	}

	private static Msg last(Conversation c) {
		return c.msgs.get(c.msgs.size() - 1);
	}

	private static int unread(Conversation c, int uid) {
		int n = 0;
		for (int i = c.seen.get(uid); i < c.msgs.size(); i++) {
			if (c.msgs.get(i).from != uid) {
				n++;
			}
		}
		return n;
	}

	private JSONObject msgList(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		List<Conversation> list = conversationsOf(me);
		// page counts from 0 here (MyMessagesActivity sends 0 first)
		List<Conversation> page = slice(list, intOf(p.get("page"), 0) + 1, PAGE);
		JSONArray data = new JSONArray();
		for (Conversation c : page) {
			Msg m = last(c);
			User from = users.get(m.from), other = users.get(c.a == me.uid ? c.b : c.a);
			data.put(o("list_id", s(c.id), "member_uid", s(me.uid), "new", s(unread(c, me.uid)),
					"message_num", s(c.msgs.size()), "ctime", s(c.ctime), "list_ctime", s(m.mtime), "is_del", "0",
					"from_uid", s(c.msgs.get(0).from), "type", "1", "title", "", "member_num", "2",
					"min_max", Math.min(c.a, c.b) + "_" + Math.max(c.a, c.b), "mtime", s(m.mtime),
					"last_message", o("content", m.content, "from_uid", s(m.from), "user_info", o("uid", s(from.uid),
							"uname", from.uname, "email", from.email, "mobile", from.mobile, "avatar_small", avatar(from))),
					"to_user_info", o("uid", s(other.uid), "uname", other.uname, "email", other.email,
							"mobile", other.mobile, "avatar_small", avatar(other))));
		}
		return ok("", o("count", list.size(), "data", data));
	}

	private Conversation findConversation(int x, int y) {
		for (Conversation c : conversations) {
			if ((c.a == x && c.b == y) || (c.a == y && c.b == x)) {
				return c;
			}
		}
		return null;
	}

	private JSONObject msgDetail(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		User other = users.get(intOf(p.get("user_id"), -1));
		if (other == null) {
			return fail("用户不存在");
		}
		Conversation c = findConversation(me.uid, other.uid);
		JSONArray data = new JSONArray();
		int total = c == null ? 0 : c.msgs.size();
		if (c != null) {
			// page 1 is the newest 20 messages, oldest first
			int page = Math.max(1, intOf(p.get("page"), 1));
			int to = total - (page - 1) * 20, from = Math.max(0, to - 20);
			for (int i = from; i < to; i++) {
				Msg m = c.msgs.get(i);
				data.put(o("message_id", s(m.id), "from_uid", s(m.from), "content", m.content,
						"is_receive", m.from == me.uid ? 0 : 1, "mtime", s(m.mtime), "type", "1"));
			}
			c.seen.put(me.uid, total);
		}
		return ok("", o("count", total, "data", data));
	}

	private JSONObject postMsg(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		User to = users.get(intOf(p.get("to"), -1));
		String content = str(p.get("content")).trim();
		if (to == null) {
			return fail("收信人不存在");
		}
		if (to.uid == me.uid) {
			return fail("不能给自己发私信");
		}
		if (content.length() == 0) {
			return fail("请输入内容");
		}
		Conversation c = findConversation(me.uid, to.uid);
		if (c == null) {
			c = new Conversation();
			c.id = ++nextId;
			c.a = me.uid;
			c.b = to.uid;
			c.ctime = now();
			c.seen.put(c.a, 0);
			c.seen.put(c.b, 0);
			conversations.add(c);
		}
		Msg m = new Msg();
		m.id = ++nextId;
		m.from = me.uid;
		m.content = content;
		m.mtime = now();
		c.msgs.add(m);
		c.seen.put(me.uid, c.msgs.size());
		return ok("发送成功", o("timestamp", s(m.mtime), "msg_id", s(m.id)));
	}

	/** For each kind, how many items are newer than the time the app sent (no time: all of them). */
	private JSONObject newMsg(Map<String, String> p) throws Exception {
		User me = caller(p);
		Event big = bigEvent(null);
		int gg = 0, gl = 0, hd = 0, xt = 0, sx = 0;
		long tgg = longOf(p.get("time_gg")), tgl = longOf(p.get("time_gl")), thd = longOf(p.get("time_hd"));
		long txt = longOf(p.get("time_xt")), tsx = longOf(p.get("time_sx"));
		for (Article a : articles) {
			if (big != null && a.event == big.id) {
				gg += a.type == 6 && a.created > tgg ? 1 : 0;
				gl += a.type == 1 && a.created > tgl ? 1 : 0;
			}
		}
		for (Event e : events.values()) {
			hd += e.created > thd ? 1 : 0;
		}
		if (me != null) {
			for (Notify n : notifiesOf(me)) {
				xt += n.ctime > txt ? 1 : 0;
			}
			for (Conversation c : conversationsOf(me)) {
				for (int i = c.seen.get(me.uid); i < c.msgs.size(); i++) {
					Msg m = c.msgs.get(i);
					sx += m.from != me.uid && m.mtime > tsx ? 1 : 0;
				}
			}
		}
		JSONArray data = new JSONArray();
		int[] counts = { gg, gl, hd, xt, sx };
		for (int i = 0; i < counts.length; i++) {
			data.put(o("type", i + 1, "msg", counts[i]));
		}
		return ok("", data);
	}

	/** The messages waiting for a device on its first start; a device gets them once. */
	private JSONObject clientIn(Map<String, String> p) throws Exception {
		String mac = str(p.get("mac"));
		if (mac.length() == 0) {
			return fail("缺少设备标识");
		}
		JSONArray list = new JSONArray();
		if (welcomed.add(mac)) {
			JSONArray w = seed.getJSONArray("welcome");
			for (int i = 0; i < w.length(); i++) {
				JSONObject m = w.getJSONObject(i);
				list.put(o("title", m.getString("title"), "message", m.getString("message"),
						"uri", m.getJSONObject("uri").toString()));
			}
		}
		return ok("", o("list", list));
	}

	// ---------------------------------------------------------------- photo feeds and shares

	private Feed findFeed(String id) {
		for (Feed f : feeds) {
			if (s(f.id).equals(id)) {
				return f;
			}
		}
		return null;
	}

	private static List<Feed> newestFirst(List<Feed> list) {
		Collections.sort(list, new Comparator<Feed>() {
			public int compare(Feed x, Feed y) {
				return x.time != y.time ? Long.compare(y.time, x.time) : y.id - x.id;
			}
		});
		return list;
	}

	private String liker(Map<String, String> p) {
		User me = caller(p);
		if (me != null) {
			return "u" + me.uid;
		}
		return str(p.get("mac")).length() > 0 ? "m" + p.get("mac") : null;
	}

	private JSONObject picList(Map<String, String> p) throws Exception {
		List<Feed> list = new ArrayList<Feed>();
		for (Feed f : feeds) {
			if (!f.pics.isEmpty()) {
				list.add(f);
			}
		}
		newestFirst(list);
		String liker = liker(p);
		JSONArray data = new JSONArray();
		for (Feed f : slice(list, intOf(p.get("page"), 1), PAGE)) {
			User u = users.get(f.uid);
			Attach first = f.pics.get(0);
			data.put(o("feed_id", s(f.id), "title", f.content, "pic", attachUrl(first), "uid", s(f.uid),
					"user_name", u.uname, "digg_count", s(f.digg), "is_digg", f.likers.contains(liker) ? "1" : "0",
					"date", s(f.time), "location", str(f.location), "avatar_middle", avatar(u), "avatar_small", avatar(u),
					"pic_num", s(f.pics.size()), "picHeight", s(first.h), "picWidth", s(first.w)));
		}
		JSONObject r = ok("", data);
		r.put("allPage", Math.max(1, pages(list.size(), PAGE)));
		return r;
	}

	private JSONObject picDetail(Map<String, String> p) throws Exception {
		Feed f = findFeed(p.get("feed_id"));
		if (f == null) {
			return fail("分享不存在或已删除");
		}
		User u = users.get(f.uid);
		JSONArray list = new JSONArray();
		for (Attach a : f.pics) {
			String url = attachUrl(a);
			list.put(o("attach_id", s(a.id), "attach_url", url, "width", s(a.w), "height", s(a.h),
					"size", s(attachBytes(a).length), "attach_small", url, "attach_middle", url));
		}
		return ok("", o("title", f.content, "uid", s(f.uid), "uname", u.uname, "feed_id", s(f.id),
				"avatar_middle", avatar(u), "avatar_small", avatar(u), "digg_count", s(f.digg),
				"location", str(f.location), "is_digg", f.likers.contains(liker(p)) ? "1" : "0",
				"pic_num", s(f.pics.size()), "list", list));
	}

	/** One like per account (when logged in) or per device. */
	private JSONObject like(Map<String, String> p) throws Exception {
		Feed f = findFeed(p.get("feed_id"));
		String liker = liker(p);
		if (f == null) {
			return fail("分享不存在或已删除");
		}
		if (liker == null) {
			return fail("缺少设备标识");
		}
		if (!f.likers.add(liker)) {
			return fail("你已经赞过了");
		}
		f.digg++;
		User me = caller(p);
		if (me == null || me.uid != f.uid) {
			addNotify(f.uid, "digg", (me == null ? "有人" : me.uname) + "赞了你的分享", f.content);
		}
		return ok("点赞成功", o("digg_count", s(f.digg)));
	}

	private JSONObject userTimeline(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		List<Feed> list = new ArrayList<Feed>();
		for (Feed f : feeds) {
			if (f.uid == me.uid) {
				list.add(f);
			}
		}
		newestFirst(list);
		JSONArray data = new JSONArray();
		for (Feed f : slice(list, intOf(p.get("page"), 1), PAGE)) {
			JSONArray att = new JSONArray();
			for (Attach a : f.pics) {
				String url = attachUrl(a);
				att.put(o("attach_id", s(a.id), "attach_name", a.name, "attach_url", url, "extension", a.ext,
						"size", s(attachBytes(a).length), "attach_small", url, "attach_middle", url));
			}
			data.put(o("feed_id", f.id, "uid", s(f.uid), "type", f.pics.isEmpty() ? "post" : "postimage",
					"publish_time", s(f.time), "is_del", "0", "digg_count", s(f.digg), "content", f.content,
					"uname", me.uname, "avatar_middle", avatar(me), "avatar_small", avatar(me),
					"has_attach", f.pics.isEmpty() ? 0 : 1, "attach", att));
		}
		return ok("", data);
	}

	private JSONObject destroyFeed(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		Feed f = findFeed(p.get("id"));
		if (f == null) {
			return fail("分享不存在或已删除");
		}
		if (f.uid != me.uid) {
			return fail("不能删除别人的分享");
		}
		feeds.remove(f);
		return ok("删除成功", null);
	}

	private JSONObject upload(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(str(p.get("pic")));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (data.length == 0) {
			return fail("图片数据错误");
		}
		Attach a = new Attach();
		a.id = ++nextId;
		a.uid = me.uid;
		a.name = str(p.get("name")).length() > 0 ? p.get("name") : "upload.jpg";
		int dot = a.name.lastIndexOf('.');
		a.ext = dot >= 0 ? a.name.substring(dot + 1).toLowerCase() : "jpg";
		a.data = data;
		a.w = 400;
		a.h = 400;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img != null) {
				a.w = img.getWidth();
				a.h = img.getHeight();
			}
		} catch (Exception e) {
			// not a picture ImageIO reads: kept with the default size
		}
		attaches.put(a.id, a);
		return ok("上传成功", o("attach_id", s(a.id)));
	}

	private JSONObject postFeed(Map<String, String> p) throws Exception {
		User me = caller(p);
		if (me == null) {
			return fail(loginError(p));
		}
		String content = str(p.get("content")).trim();
		List<Attach> pics = new ArrayList<Attach>();
		for (String id : str(p.get("attach_id")).split("\\|")) {
			if (id.trim().length() == 0) {
				continue;
			}
			Attach a = attaches.get(intOf(id.trim(), -1));
			if (a == null || a.uid != me.uid) {
				return fail("图片不存在，请重新上传");
			}
			pics.add(a);
		}
		if (content.length() == 0 && pics.isEmpty()) {
			return fail("请输入分享内容或选择图片");
		}
		Feed f = new Feed();
		f.id = ++nextId;
		f.uid = me.uid;
		f.content = content;
		f.location = "";
		f.time = now();
		f.pics.addAll(pics);
		feeds.add(f);
		return ok("发布成功", o("feed_id", s(f.id)));
	}

	private String sharePage(Map<String, String> p) throws Exception {
		Feed f = findFeed(p.get("id"));
		if (f == null) {
			return page("分享不存在", "<p>分享不存在或已删除。</p>");
		}
		StringBuilder b = new StringBuilder("<p>" + esc(users.get(f.uid).uname) + "：" + esc(f.content) + "</p>");
		for (Attach a : f.pics) {
			if (p.get("attachid") == null || s(a.id).equals(p.get("attachid"))) {
				b.append("<img src=\"").append(attachUrl(a)).append("\" style=\"width:100%\"/>");
			}
		}
		return page("一起走吧", b.toString());
	}

	// ---------------------------------------------------------------- other

	private JSONObject version() throws Exception {
		JSONObject v = seed.getJSONObject("version");
		return ok("", o("versionCode", v.getInt("versionCode"), "versionName", v.getString("versionName"),
				"url", base + "/files/outdoor.apk"));
	}

	private String otherPage(String act) throws Exception {
		JSONArray page = seed.getJSONObject("pages").getJSONArray(act);
		return page(page.getString(0), "<p>" + esc(page.getString(1)) + "</p>");
	}

	/** A small zip standing in for the newest apk. */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("outdoor " + seed.optJSONObject("version") + " (stand-in apk)\n").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- pictures

	private String img(String name) {
		return base + "/img/" + name + ".png";
	}

	private String avatar(User u) {
		return img("avatar_" + u.uid);
	}

	private String attachUrl(Attach a) {
		return base + "/img/att_" + a.id + "." + a.ext;
	}

	private byte[] attachBytes(Attach a) throws IOException {
		return a.data != null ? a.data : picture("att_" + a.id, a.w, a.h, false);
	}

	private Reply image(String file) throws IOException {
		String name = file.replaceAll("\\.[A-Za-z]+$", "");
		if (name.startsWith("att_")) {
			Attach a = attaches.get(intOf(name.substring(4), -1));
			if (a == null) {
				return notFound();
			}
			byte[] b = attachBytes(a);
			String type = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "image/png"
					: b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' ? "image/gif" : "image/jpeg";
			return new Reply(type, b);
		}
		if (name.matches("avatar_\\d+")) {
			return new Reply("image/png", picture(name, 120, 120, true));
		}
		if (name.matches("cover_\\d+")) {
			return new Reply("image/png", picture(name, 320, 200, false));
		}
		if (name.matches("banner_\\d+")) {
			return new Reply("image/png", picture(name, 640, 300, false));
		}
		if (name.matches("map_\\d+_\\d+")) {
			return new Reply("image/png", picture(name, 800, 600, false));
		}
		return notFound();
	}

	/** A placeholder PNG: a pale background with one solid shape whose colour follows the name. */
	private byte[] picture(String name, int w, int h, boolean circle) throws IOException {
		byte[] png = images.get(name);
		if (png == null) {
			float hue = (name.hashCode() & 0xffff) / 65535f;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(hue, 0.12f, 0.97f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.getHSBColor(hue, 0.6f, 0.8f));
			if (circle) {
				g.fillOval(w / 10, h / 10, w * 8 / 10, h * 8 / 10);
			} else {
				g.fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			images.put(name, png);
		}
		return png;
	}

	// ---------------------------------------------------------------- helpers

	private long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static JSONObject o(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static JSONObject ok(String info, Object data) throws Exception {
		JSONObject o = o("status", 1, "info", info);
		if (data != null) {
			o.put("data", data);
		}
		return o;
	}

	private static JSONObject fail(String info) throws Exception {
		return o("status", 0, "info", info);
	}

	private static JSONObject failc(String message) throws Exception {
		return o("statecode", 0, "message", message);
	}

	private static Reply json(JSONObject o) throws IOException {
		return new Reply("application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
	}

	private static Reply html(String page) throws IOException {
		return new Reply("text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	private static Reply text(String s) throws IOException {
		return new Reply("text/plain; charset=utf-8", s.getBytes("UTF-8"));
	}

	private static Reply notFound() throws IOException {
		Reply r = text("not found");
		r.code = 404;
		return r;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width\"/><title>" + esc(title) + "</title></head>"
				+ "<body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br/>");
	}

	private static String date(long seconds) {
		return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(new java.util.Date(seconds * 1000));
	}

	private static <T> List<T> slice(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static int pages(int rows, int size) {
		return (rows + size - 1) / size;
	}

	private static boolean isMobile(String s) {
		return s.matches("1[0-9]{10}");
	}

	private static String s(Object o) {
		return String.valueOf(o);
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String lower(String s) {
		return str(s).toLowerCase();
	}

	private static int intOf(String s, int def) {
		try {
			return Integer.parseInt(str(s).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static long longOf(String s) {
		try {
			return Long.parseLong(str(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String randomHex() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	private static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			if (k.length() > 0) {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
