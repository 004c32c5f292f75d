// Stands in for the app's server: its in-memory data (users, likes, visits, conversations, blocks,
// credits, tokens, pictures), loaded from backend/seed.json, and the JSON views of users the app reads.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {
	final List<JSONObject> users = new ArrayList<>(), likes = new ArrayList<>(), dislikes = new ArrayList<>(),
			visits = new ArrayList<>(), conversations = new ArrayList<>(), blocks = new ArrayList<>(),
			reports = new ArrayList<>(), unlocks = new ArrayList<>(), ledger = new ArrayList<>(),
			shares = new ArrayList<>(), steps = new ArrayList<>();
	final List<String> referrers = new ArrayList<>();
	final JSONArray interests, lookingFor;
	final Set<String> matchSeen = new HashSet<>();
	final Map<Integer, Set<Integer>> loveplaySwiped = new HashMap<>();   // per user: whom Loveplay's first page left out
	final Map<String, Integer> tokens = new HashMap<>();
	final Map<Integer, byte[]> images = new HashMap<>();
	final Set<Integer> online = new HashSet<>();
	int nextUserID, nextAvatarID, nextConversationID, nextMessageID = 1;
	String baseUrl;

	Store() throws Exception {
		InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		in.close();
		JSONObject seed = new JSONObject(buf.toString("UTF-8"));
		interests = seed.getJSONArray("interests");
		lookingFor = seed.getJSONArray("lookingFor");
		long now = now();
		// The crowd: count users alike but for id, e-mail, name, picture and a step of 111 m northwards.
		JSONObject crowd = seed.getJSONObject("crowd");
		for (int i = 1, id = crowd.getInt("firstID"); i <= crowd.getInt("count"); i++, id++) {
			seed.getJSONArray("users").put(new JSONObject(crowd.toString()).put("userID", id).put("email", "crowd" + id + "@example.com")
					.put("fullname", crowd.getString("fullname") + " " + i).put("avatars", new JSONArray().put(id))
					.put("lat", crowd.getDouble("lat") + i * 0.001));
		}
		for (JSONObject u : list(seed, "users")) {
			u.put("registered", now - u.optLong("registeredDaysAgo") * 86400000L);
			if (!u.has("userSearch")) u.put("userSearch", defaultSearch(u));
			if (!u.has("userNotifications")) u.put("userNotifications", defaultNotifications());
			users.add(u);
			nextUserID = Math.max(nextUserID, u.getInt("userID") + 1);
			JSONArray av = u.getJSONArray("avatars");
			for (int i = 0; i < av.length(); i++) nextAvatarID = Math.max(nextAvatarID, av.getInt(i) + 1);
		}
		for (JSONObject l : list(seed, "likes")) likes.add(ago(l, now));
		for (JSONObject v : list(seed, "visits")) visits.add(ago(v, now));
		JSONArray ms = seed.getJSONArray("matchSeen");
		for (int i = 0; i < ms.length(); i++) matchSeen.add(ms.getString(i));
		for (JSONObject c : list(seed, "conversations")) {
			for (JSONObject m : list(c, "messages")) {
				ago(m, now).put("ID", nextMessageID++);
			}
			conversations.add(c);
			nextConversationID = Math.max(nextConversationID, c.getInt("ID") + 1);
		}
	}

	static List<JSONObject> list(JSONObject o, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	static JSONObject ago(JSONObject o, long now) throws JSONException {
		return o.put("time", now - o.optLong("minutesAgo") * 60000L);
	}

	// Instant, not System.currentTimeMillis: under Robolectric the latter reads the paused test clock.
	static long now() {
		return Instant.now().toEpochMilli();
	}

	static String created(long time) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
	}

	JSONObject defaultSearch(JSONObject u) throws JSONException {
		int g = u.optInt("gender"), o = u.optInt("sexualOrientation", 1);
		boolean men = g == 0 || o == 3 || (g == 2) == (o == 2), women = g == 0 || o == 3 || (g == 1) == (o == 2);
		return new JSONObject().put("AgeFrom", 18).put("AgeTo", 99).put("RadiusFrom", 0).put("RadiusTo", 100)
				.put("Lat", u.optDouble("lat", 0)).put("Lng", u.optDouble("lng", 0))
				.put("GenderMale", men).put("GenderFemale", women).put("SexualOrientation", Math.max(0, o - 1))
				.put("AddressName", u.optString("city")).put("City", u.optString("city")).put("State", "")
				.put("Country", "").put("BasedOnInterests", false);
	}

	static JSONObject defaultNotifications() throws JSONException {
		JSONObject n = new JSONObject();
		for (String k : new String[]{"emailNewPrivateMessage", "emailNewMatch", "emailNewLikeOfMyProfile",
				"emailWeeklyNewsletter", "emailSingleNewsletter", "emailSpecialOffers", "notificationNewViewOnProfile",
				"notificationNewPrivateMessage", "notificationNewMatch", "notificationLikeOfMyProfile"}) n.put(k, true);
		return n;
	}

	// ---- look-ups ----

	JSONObject user(int id) {
		for (JSONObject u : users) if (u.optInt("userID") == id) return u;
		return null;
	}

	JSONObject userByEmail(String email) {
		for (JSONObject u : users) if (u.optString("email").equalsIgnoreCase(email == null ? "" : email.trim())) return u;
		return null;
	}

	String issueToken(JSONObject u) {
		String t = "tok-" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u.optInt("userID"));
		return t;
	}

	static int id(JSONObject u) {
		return u.optInt("userID");
	}

	static boolean active(JSONObject u) {
		return u != null && "active".equals(u.optString("status"));
	}

	boolean has(List<JSONObject> l, int from, int to) {
		for (JSONObject o : l) if (o.optInt("from") == from && o.optInt("to") == to) return true;
		return false;
	}

	JSONObject find(List<JSONObject> l, int from, int to) {
		for (JSONObject o : l) if (o.optInt("from") == from && o.optInt("to") == to) return o;
		return null;
	}

	boolean blocked(int a, int b) {
		return has(blocks, a, b) || has(blocks, b, a);
	}

	/** Another active user that neither side has blocked. */
	boolean visible(JSONObject viewer, JSONObject other) {
		return other != null && active(other) && id(other) != id(viewer) && !blocked(id(viewer), id(other));
	}

	boolean likes(int a, int b) {
		return has(likes, a, b);
	}

	boolean match(int a, int b) {
		return likes(a, b) && likes(b, a);
	}

	boolean unlocked(JSONObject viewer, JSONObject other) {
		return viewer.optBoolean("premium") || has(unlocks, id(viewer), id(other)) || match(id(viewer), id(other));
	}

	List<JSONObject> conversationsOf(int u) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : conversations) {
			if (c.optInt("starter") == u || c.optInt("recipient") == u) {
				JSONObject peer = user(peer(c, u));
				if (active(peer) && !blocked(u, peer(c, u))) l.add(c);
			}
		}
		return l;
	}

	static int peer(JSONObject c, int u) {
		return c.optInt("starter") == u ? c.optInt("recipient") : c.optInt("starter");
	}

	JSONObject conversation(int a, int b) {
		for (JSONObject c : conversations)
			if ((c.optInt("starter") == a && c.optInt("recipient") == b) || (c.optInt("starter") == b && c.optInt("recipient") == a)) return c;
		return null;
	}

	JSONObject conversation(int id) {
		for (JSONObject c : conversations) if (c.optInt("ID") == id) return c;
		return null;
	}

	int unread(JSONObject c, int u) throws JSONException {
		int n = 0;
		JSONArray m = c.getJSONArray("messages");
		for (int i = 0; i < m.length(); i++)
			if (m.getJSONObject(i).optInt("from") != u && !m.getJSONObject(i).optBoolean("read")) n++;
		return n;
	}

	int unreadMessages(int u) throws JSONException {
		int n = 0;
		for (JSONObject c : conversationsOf(u)) n += unread(c, u);
		return n;
	}

	// ---- numbers ----

	static int age(JSONObject u) {
		String b = u.optString("birthday", "");
		if (b.isEmpty()) return 0;
		return Period.between(LocalDate.parse(b), LocalDate.now()).getYears();
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLng = (lng2 - lng1) * r;
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String text(JSONObject named, String lang) {
		JSONObject n = named.optJSONObject("Name");
		return n.has(lang) ? n.optString(lang) : n.optString("en");
	}

	// ---- JSON views ----

	JSONObject avatar(int avatarID, int sort) throws JSONException {
		String p = baseUrl + "/avatars/" + avatarID;
		return new JSONObject().put("ID", avatarID).put("sort", sort)
				.put("pictureSmall", p + "_s.png").put("pictureHashSmall", p + "_hs.png")
				.put("pictureMedium", p + "_m.png").put("pictureHashMedium", p + "_hm.png")
				.put("pictureLarge", p + "_l.png").put("pictureHashLarge", p + "_hl.png")
				.put("pictureExtraLarge", p + "_xl.png").put("pictureHashExtraLarge", p + "_hxl.png");
	}

	JSONArray avatars(JSONObject u) throws JSONException {
		JSONArray out = new JSONArray(), av = u.getJSONArray("avatars");
		for (int i = 0; i < av.length(); i++) out.put(avatar(av.getInt(i), i));
		return out;
	}

	/** The fields the lists (search, Loveplay, news) read; distance from the given point. */
	JSONObject listUser(JSONObject u, JSONObject viewer, double lat, double lng, boolean isnew) throws JSONException {
		boolean on = online.contains(id(u));
		return new JSONObject().put("userID", id(u)).put("fullname", u.optString("fullname")).put("gender", u.optInt("gender"))
				.put("age", age(u)).put("city", u.optString("city", "")).put("avatar", avatars(u))
				.put("distance", u.has("lat") ? distance(lat, lng, u.optDouble("lat"), u.optDouble("lng")) : 0)
				.put("like", likes(id(viewer), id(u))).put("unlocked", unlocked(viewer, u))
				.put("online", on).put("userIsOnline", on).put("isnew", isnew);
	}

	/** A whole profile; the own one also carries search, settings, catalogue, counters and credits. */
	JSONObject profile(JSONObject u, JSONObject viewer, String lang) throws JSONException {
		int me = id(u);
		JSONObject p = listUser(u, viewer, viewer.optDouble("lat", 0), viewer.optDouble("lng", 0),
				now() - u.optLong("registered") < 7 * 86400000L);
		String b = u.optString("birthday", "");
		long millis = b.isEmpty() ? -2208988800000L : LocalDate.parse(b).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
		p.put("myUserID", id(viewer)).put("birthday", "/Date(" + millis + ")/")
				.put("birthday_converted", b.isEmpty() ? "01.01.1900" : new SimpleDateFormat("dd.MM.yyyy").format(new Date(millis)))
				.put("aboutMe", u.optString("aboutMe", "")).put("isBlocked", has(blocks, id(viewer), me))
				.put("languages", new JSONArray()).put("favored", false).put("countFavoured", 0);
		if (u.has("lat")) {
			p.put("location", new JSONObject().put("ID", me).put("UserID", me).put("Lat", u.optDouble("lat"))
					.put("Lng", u.optDouble("lng")).put("City", u.optString("city", "")).put("Name", u.optString("city", ""))
					.put("Country", u.optString("country", "")).put("State", ""));
		}
		JSONArray details = new JSONArray();
		for (int i = 0; i < lookingFor.length(); i++) {
			JSONObject d = lookingFor.getJSONObject(i);
			details.put(new JSONObject().put("ID", d.getInt("ID")).put("Name", text(d, lang)).put("Type", "lookingFor")
					.put("PortalID", 102).put("TextType", 0).put("TextID", d.getInt("ID")).put("Sort", i)
					.put("Active", u.optInt("lookingFor") == d.getInt("ID") ? 1 : 0));
		}
		p.put("userDetails", details);
		JSONArray mine = u.getJSONArray("interests"), chosen = new JSONArray(), all = new JSONArray();
		for (int i = 0; i < interests.length(); i++) {
			JSONObject in = interests.getJSONObject(i);
			JSONObject view = new JSONObject().put("ID", in.getInt("ID")).put("Name", text(in, lang));
			all.put(view);
			for (int j = 0; j < mine.length(); j++) if (mine.getInt(j) == in.getInt("ID")) chosen.put(view);
		}
		p.put("userInterests", chosen);
		int likesSeen = 0, likesNew = 0, youLike = 0, matches = 0, matchesNew = 0;
		Set<Integer> visitors = new HashSet<>(), visitorsNew = new HashSet<>();
		for (JSONObject l : likes) {
			if (l.optInt("to") == me && visible(u, user(l.optInt("from")))) {
				if (l.optBoolean("seen")) likesSeen++; else likesNew++;
				if (likes(me, l.optInt("from"))) {
					matches++;
					if (!matchSeen.contains(me + ":" + l.optInt("from"))) matchesNew++;
				}
			}
			if (l.optInt("from") == me && visible(u, user(l.optInt("to")))) youLike++;
		}
		for (JSONObject v : visits) {
			if (v.optInt("to") == me && visible(u, user(v.optInt("from")))) {
				visitors.add(v.optInt("from"));
				if (!v.optBoolean("seen")) visitorsNew.add(v.optInt("from"));
			}
		}
		p.put("countLikeYou", likesSeen + likesNew).put("countYouLike", youLike).put("countMatches", matches)
				.put("countVisitors", visitors.size());
		if (me == id(viewer)) {
			p.put("userSearch", u.getJSONObject("userSearch")).put("userNotifications", u.getJSONObject("userNotifications"))
					.put("interests", all).put("credits", u.optInt("credits")).put("userHasSubscription", u.optBoolean("premium"))
					.put("isAdmin", u.optBoolean("admin")).put("superAdmin", false)
					.put("userAlreadyRatedApp", has(shares, me, "googleplay")).put("showFreeCreditsText", false)
					.put("freeCreditsText", "").put("userCheckEMail", false).put("userCheckEMailDate", "")
					.put("countNotificationsLikesOfProfile", likesNew).put("countNotificationsMatchOfProfile", matchesNew)
					.put("countNotificationsVisitorsOfProfile", visitorsNew.size())
					.put("countNotifications", likesNew + matchesNew + visitorsNew.size())
					.put("countMessages", unreadMessages(me));
		}
		return p;
	}

	boolean has(List<JSONObject> l, int user, String type) {
		for (JSONObject o : l) if (o.optInt("user") == user && type.equals(o.optString("type"))) return true;
		return false;
	}

	/** One message of a conversation, or the inbox line of a conversation seen by viewer. */
	JSONObject message(JSONObject c, JSONObject m) throws JSONException {
		JSONObject author = user(m.optInt("from"));
		int to = peer(c, m.optInt("from"));
		JSONObject o = new JSONObject().put("ID", m.optInt("ID")).put("authorUserID", id(author)).put("toUserID", to)
				.put("ConversationID", c.optInt("ID")).put("statusID", m.optBoolean("read") ? 1 : 0)
				.put("message", m.optString("text")).put("subject", "").put("viewname", author.optString("fullname"))
				.put("username", author.optString("fullname")).put("age", age(author))
				.put("online", online.contains(id(author))).put("Created", created(m.optLong("time")));
		if (author.getJSONArray("avatars").length() > 0) o.put("avatar", avatar(author.getJSONArray("avatars").getInt(0), 0));
		return o;
	}

	JSONObject inboxLine(JSONObject c, int viewer) throws JSONException {
		JSONArray ms = c.getJSONArray("messages");
		JSONObject last = ms.getJSONObject(ms.length() - 1);
		JSONObject peer = user(peer(c, viewer));
		int unread = unread(c, viewer);
		JSONObject o = new JSONObject().put("authorUserID", last.optInt("from")).put("toUserID", id(peer))
				.put("ConversationID", c.optInt("ID")).put("statusID", unread > 0 ? 0 : 1)
				.put("message", last.optString("text")).put("subject", "").put("viewname", peer.optString("fullname"))
				.put("username", peer.optString("fullname")).put("age", age(peer)).put("numberOfUnreadedMessages", unread)
				.put("online", online.contains(id(peer))).put("Created", created(last.optLong("time")));
		if (peer.getJSONArray("avatars").length() > 0) o.put("avatar", avatar(peer.getJSONArray("avatars").getInt(0), 0));
		return o;
	}
}
