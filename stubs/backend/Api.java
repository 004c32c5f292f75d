// Stands in for the app's server endpoints: each route the app's URLs build, computed from the request
// and the state in Store, answered in the JSON fields the app reads.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Api {
	static final int PROFILE_UNLOCK_CREDITS = 20;
	static final Map<String, Integer> SHARE_CREDITS = new HashMap<>();

	static {
		SHARE_CREDITS.put("facebook", 50);
		SHARE_CREDITS.put("googleplus", 50);
		SHARE_CREDITS.put("twitter", 50);
		SHARE_CREDITS.put("instagram", 50);
		SHARE_CREDITS.put("googleplay", 100);
	}

	final Store s;

	Api(Store s) {
		this.s = s;
	}

	/** route: the path with slashes collapsed, or "ajax:<modul>/<action>"; null when there is no such endpoint. */
	JSONObject call(String route, BackendServer.Req r) throws Exception {
		switch (route) {
			case "/api/login": return login(r);
			case "/registration/signup": return signup(r);
			case "/registration/oauth": return oAuth(r);
			case "/user/resetpassword": return resetPassword(r);
			case "ajax:registration/referrer": s.referrers.add(r.p("referrer", "")); return ok();
		}
		if (r.user == null) return new JSONObject().put("error", "NOT_LOGGED_IN").put("success", false);
		JSONObject me = r.user;
		switch (route) {
			case "/api/user/changepassword": return changePassword(r, me);
			case "/api/user/deleteaccount": return deleteAccount(r, me);
			case "/api/registration/setfcmid": me.put("fcmID", r.p("DeviceID", "").trim()).put("deviceID", r.p("UniqueDeviceID", "")); return ok();
			case "/api/registration/setgooglecloudmessagingid": me.put("gcmID", r.p("DeviceID", "").trim()).put("deviceID", r.p("UniqueDeviceID", "")); return ok();
			case "/api/registration/step": s.steps.add(new JSONObject().put("user", Store.id(me)).put("type", r.i("type", 0)).put("time", Store.now())); return ok();
			case "/api/notifications/viewall": return viewAll(r, me);
			case "/api/messages/accept": return accept(r, me);
			case "/api/user/profilepicture": return uploadPicture(r, me);
			case "ajax:user/removeprofilepicture": return removePicture(r, me);
			case "ajax:user/getprofile": return getProfile(r, me);
			case "ajax:user/save_fullname": return saveText(r, me, "fullname", "fullname");
			case "ajax:user/save_aboutme": return saveText(r, me, "aboutme", "aboutMe");
			case "ajax:user/save_interests": return saveInterests(r, me);
			case "ajax:user/save_details": return saveDetails(r, me);
			case "ajax:user/save_usersearch": return saveUserSearch(r, me);
			case "ajax:user/save_gettingstarted": return saveGettingStarted(r, me);
			case "ajax:user/search":
			case "ajax:user/match":
			case "ajax:user/matches":
			case "ajax:user/liked":
			case "ajax:user/visitors": return users(route.substring(10), r, me);
			case "ajax:user/news": return news(me);
			case "ajax:ilike/like":
			case "ajax:ilike/dislike": return like(r, me, route.endsWith("dislike") || "true".equals(r.p("dislike")));
			case "ajax:profileviews/set": return profileView(r, me);
			case "ajax:credits/set": return unlock(r, me);
			case "ajax:credits/buy": return buy(r, me);
			case "ajax:shop/addsubscription": return subscribe(r, me);
			case "ajax:user/share": return share(r, me);
			case "ajax:user/block": return block(r, me);
			case "ajax:user/blockuser": return blockUser(r, me);
			case "ajax:user/report": s.reports.add(new JSONObject().put("from", Store.id(me)).put("to", r.i("profileUserID", 0)).put("type", r.i("type", 0))); return ok();
			case "ajax:user/cansendmessage": return canSendMessage(r, me);
			case "ajax:messages/inbox": return inbox(r, me);
			case "ajax:messages/getconversation": return conversation(r, me);
			case "ajax:messages/save": return saveMessage(r, me);
			case "ajax:messages/getcountofunreadedmessages": return new JSONObject().put("count", s.unreadMessages(Store.id(me)));
		}
		return null;
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", false);
	}

	static JSONObject error(String code) throws JSONException {
		return new JSONObject().put("error", code);
	}

	/** The other user a request names (the keys differ by caller). */
	JSONObject target(BackendServer.Req r) {
		return s.user(r.i("profileUserID", r.i("userID", r.i("toUserID", r.i("rowID", 0)))));
	}

	// ---- accounts ----

	JSONObject loggedIn(JSONObject u) throws JSONException {
		if ("deleted".equals(u.optString("status"))) return error("ACCOUNT_DELETED");
		if ("blocked".equals(u.optString("status"))) return error("ACCOUNT_BLOCKED");
		return new JSONObject().put("token", s.issueToken(u)).put("userID", Store.id(u));
	}

	JSONObject login(BackendServer.Req r) throws JSONException {
		JSONObject u = s.userByEmail(r.p("user"));
		String pw = u == null ? "" : u.optString("password", "");
		if (pw.isEmpty() || !pw.equals(r.p("password", ""))) return error("WRONG_PASSWORD");
		return loggedIn(u);
	}

	JSONObject newUser(String email, String password, String fullname) throws JSONException {
		JSONObject u = new JSONObject().put("userID", s.nextUserID++).put("email", email.trim()).put("password", password)
				.put("fullname", fullname.trim()).put("gender", 0).put("city", "").put("aboutMe", "").put("sexualOrientation", 0)
				.put("lookingFor", 0).put("interests", new JSONArray()).put("avatars", new JSONArray()).put("credits", 0)
				.put("premium", false).put("admin", false).put("status", "active").put("registered", Store.now())
				.put("userNotifications", Store.defaultNotifications());
		s.users.add(u);
		return u;
	}

	static int gender(String g) {
		return "male".equalsIgnoreCase(g) || "2".equals(g) ? 2 : "female".equalsIgnoreCase(g) || "1".equals(g) ? 1 : 0;
	}

	/** A birthday as d.M.yyyy (the app), MM/dd/yyyy (Facebook) or yyyy-MM-dd; null when none of them. */
	static String birthday(String b) {
		for (String f : new String[]{"d.M.yyyy", "MM/dd/yyyy", "yyyy-MM-dd"}) {
			try {
				return LocalDate.parse(b.trim(), DateTimeFormatter.ofPattern(f)).toString();
			} catch (Exception e) {
				// try the next form
			}
		}
		return null;
	}

	JSONObject signup(BackendServer.Req r) throws JSONException {
		String email = r.p("email", "").trim(), password = r.p("password", ""), name = r.p("fullname", r.p("viewName", "")).trim();
		if (email.isEmpty() || password.isEmpty() || name.isEmpty()) return error("MISSING_FIELDS");
		if (!email.contains("@")) return error("INVALID_EMAIL");
		if (s.userByEmail(email) != null) return error("EMAIL_EXISTS");
		JSONObject u = newUser(email, password, name).put("gender", gender(r.p("gender")));
		String b = birthday(r.p("birthday", ""));
		if (b != null) u.put("birthday", b);
		u.put("userSearch", s.defaultSearch(u));
		return loggedIn(u);
	}

	/** Sign-in through Facebook or Google: the account with that provider id, else the one with the e-mail, else a new one. */
	JSONObject oAuth(BackendServer.Req r) throws JSONException {
		String key = r.p("provider", "").toLowerCase() + "UserID", pid = r.p("providerUserID", ""), email = r.p("email", "").trim();
		if (pid.isEmpty()) return error("PROVIDER_USER_MISSING");
		JSONObject u = null;
		for (JSONObject x : s.users) if (pid.equals(x.optString(key))) u = x;
		if (u == null && !email.isEmpty()) u = s.userByEmail(email);
		if (u == null) {
			if (email.isEmpty()) return error("EMAIL_MISSING");
			u = newUser(email, "", r.p("viewName", email)).put("gender", gender(r.p("gender")));
			String b = birthday(r.p("birthday", ""));
			if (b != null) u.put("birthday", b);
			String loc = r.p("location", "");
			if (!loc.isEmpty() && !loc.equals("null")) u.put("city", loc.split(",")[0].trim());
			u.put("userSearch", s.defaultSearch(u));
		}
		u.put(key, pid);
		return loggedIn(u);
	}

	/** With an e-mail: issues a reset token. With a token: sets the new password. */
	JSONObject resetPassword(BackendServer.Req r) throws JSONException {
		if (r.p("email") != null) {
			JSONObject u = s.userByEmail(r.p("email"));
			if (!Store.active(u)) return new JSONObject().put("error", true);
			u.put("resetToken", "reset-" + UUID.randomUUID().toString().substring(0, 8));
			return new JSONObject().put("error", false);
		}
		String token = r.p("token", ""), pw = r.p("password", "");
		JSONObject u = null;
		for (JSONObject x : s.users) if (!token.isEmpty() && token.equals(x.optString("resetToken"))) u = x;
		if (u == null) return new JSONObject().put("result", "INVALID_TOKEN");
		if (pw.isEmpty() || !pw.equals(r.p("confirmPassword"))) return new JSONObject().put("result", "PASSWORDS_DO_NOT_MATCH");
		u.put("password", pw).remove("resetToken");
		return new JSONObject().put("result", "");
	}

	/** A provider account (no password) proves itself with its provider id. */
	static boolean viaProvider(BackendServer.Req r, JSONObject me) {
		String fb = r.p("facebookUserID", ""), g = r.p("googleUserID", "");
		return me.optString("password", "").isEmpty()
				&& ((!fb.isEmpty() && fb.equals(me.optString("facebookUserID"))) || (!g.isEmpty() && g.equals(me.optString("googleUserID"))));
	}

	JSONObject changePassword(BackendServer.Req r, JSONObject me) throws JSONException {
		String pw = me.optString("password", ""), next = r.p("newpassword", "");
		if (!viaProvider(r, me) && (pw.isEmpty() || !pw.equals(r.p("oldpassword")))) {
			return new JSONObject().put("errorPassword", true).put("errorMessage", "The old password is wrong.");
		}
		if (next.isEmpty() || !next.equals(r.p("confirmpassword"))) {
			return new JSONObject().put("errorPassword", true).put("errorMessage", "The new passwords do not match.");
		}
		me.put("password", next);
		return new JSONObject().put("errorPassword", false).put("finishedMessage", "Your password has been changed.");
	}

	JSONObject deleteAccount(BackendServer.Req r, JSONObject me) throws JSONException {
		String pw = me.optString("password", "");
		if (!viaProvider(r, me) && (pw.isEmpty() || !pw.equals(r.p("deleteaccountpassword")) || !pw.equals(r.p("confirmdeleteaccountpassword")))) {
			return new JSONObject().put("errorDeleteAccount", true).put("errorMessage", "The password is wrong.");
		}
		me.put("status", "deleted").put("deleteMessage", r.p("message", ""));
		s.tokens.values().removeIf(id -> id == Store.id(me));
		return new JSONObject().put("errorDeleteAccount", false).put("finishedMessage", "Your account has been deleted.");
	}

	// ---- profile ----

	JSONObject getProfile(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject u = r.i("profileUserID", r.i("userID", 0)) == 0 ? me : target(r);
		if (u != me && !s.visible(me, u)) return error("USER_NOT_FOUND");
		return s.profile(u, me, r.p("lang", r.p("language", "en")));
	}

	/** The own profile, or another one's for an admin (profileUserID). */
	JSONObject editable(BackendServer.Req r, JSONObject me) {
		JSONObject u = target(r);
		return u != null && me.optBoolean("admin") ? u : me;
	}

	JSONObject saveText(BackendServer.Req r, JSONObject me, String param, String field) throws JSONException {
		String v = r.p(param, "").trim();
		if (field.equals("fullname") && v.isEmpty()) return error("EMPTY");
		editable(r, me).put(field, v);
		return ok();
	}

	JSONObject saveInterests(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONArray ids = new JSONArray();
		for (String id : r.all("userInterestID[]")) ids.put(Integer.parseInt(id.trim()));
		me.put("interests", ids);
		return ok();
	}

	JSONObject saveDetails(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject n = me.getJSONObject("userNotifications");
		String name = r.p("name", "");
		if (!n.has(name)) return error("UNKNOWN_SETTING");
		n.put(name, "true".equals(r.p("value")));
		return ok();
	}

	JSONObject saveUserSearch(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject f = me.getJSONObject("userSearch");
		f.put("Lat", r.d("addressLat", f.optDouble("Lat"))).put("Lng", r.d("addressLng", f.optDouble("Lng")))
				.put("AgeFrom", r.i("ageFrom", f.optInt("AgeFrom"))).put("AgeTo", r.i("ageTo", f.optInt("AgeTo")))
				.put("RadiusFrom", r.i("radiusFrom", f.optInt("RadiusFrom"))).put("RadiusTo", r.i("radiusTo", f.optInt("RadiusTo")))
				.put("GenderFemale", "true".equals(r.p("genderFemale", String.valueOf(f.optBoolean("GenderFemale")))))
				.put("GenderMale", "true".equals(r.p("genderMale", String.valueOf(f.optBoolean("GenderMale")))))
				.put("SexualOrientation", r.i("sexualOrientation", f.optInt("SexualOrientation")))
				.put("AddressName", r.p("addressName", f.optString("AddressName")))
				.put("City", f.getString("AddressName").split(",")[0].trim());
		return ok();
	}

	/** The sign-up wizard's answers; errors lists what is missing. */
	JSONObject saveGettingStarted(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONArray errors = new JSONArray();
		String name = r.p("fullname", "").trim(), b = birthday(r.p("birthday", "")), address = r.p("addressName", "null");
		double lat = r.d("addressLat", 0), lng = r.d("addressLng", 0);
		int g = gender(r.p("gender"));
		if (name.isEmpty() || name.equals("null")) errors.put("Please enter your name.");
		if (g == 0) errors.put("Please choose your gender.");
		if (b == null || Store.age(new JSONObject().put("birthday", b)) < 18) errors.put("You must be at least 18 years old.");
		if (address.equals("null") || (lat == 0 && lng == 0)) errors.put("Please choose your location.");
		if (errors.length() > 0) return new JSONObject().put("error", true).put("errors", errors);
		me.put("fullname", name).put("gender", g).put("birthday", b).put("lat", lat).put("lng", lng)
				.put("city", address.split(",")[0].trim()).put("sexualOrientation", r.i("sexualOrientation", 0))
				.put("lookingFor", r.i("lookingFor", 0));
		me.put("userSearch", s.defaultSearch(me));
		return new JSONObject().put("error", false).put("errors", errors);
	}

	JSONObject uploadPicture(BackendServer.Req r, JSONObject me) throws JSONException {
		byte[] bytes = r.file;
		for (String k : new String[]{"image", "picture", "profilePicture", "file", "data", "base64"}) {
			if (bytes == null && r.p(k) != null) {
				String v = r.p(k).replaceFirst("^data:[^,]*,", "").replace(' ', '+');
				try {
					bytes = Base64.getMimeDecoder().decode(v);
				} catch (IllegalArgumentException e) {
					return error("BAD_IMAGE");
				}
			}
		}
		if (bytes == null || bytes.length == 0) return error("NO_IMAGE");
		JSONObject u = editable(r, me);
		int id = s.nextAvatarID++;
		s.images.put(id, bytes);
		u.getJSONArray("avatars").put(id);
		JSONArray all = s.avatars(u);
		return new JSONObject().put("error", false).put("avatar", all.get(all.length() - 1)).put("avatars", all);
	}

	JSONObject removePicture(BackendServer.Req r, JSONObject me) throws JSONException {
		int id = r.i("avatarID", r.i("ID", r.i("pictureID", 0)));
		for (JSONObject u : s.users) {
			JSONArray av = u.getJSONArray("avatars");
			for (int i = 0; i < av.length(); i++) {
				if (av.getInt(i) == id && (u == me || me.optBoolean("admin"))) {
					av.remove(i);
					s.images.remove(id);
					return new JSONObject().put("error", false).put("avatars", s.avatars(u));
				}
			}
		}
		return error("NOT_FOUND");
	}

	// ---- discovery and news ----

	/** search and match filter by the search settings (match: only users with a picture); matches, liked and visitors list the news of the user. */
	JSONObject users(String action, BackendServer.Req r, JSONObject me) throws JSONException {
		int my = Store.id(me);
		JSONObject f = new JSONObject(me.getJSONObject("userSearch").toString());
		for (String k : new String[]{"AgeFrom", "AgeTo", "RadiusFrom", "RadiusTo", "SexualOrientation"}) f.put(k, r.i(k, f.optInt(k)));
		for (String k : new String[]{"GenderMale", "GenderFemale"}) if (r.p(k) != null) f.put(k, "true".equals(r.p(k)));
		double lat = r.d("Lat", f.optDouble("Lat", 0)), lng = r.d("Lng", f.optDouble("Lng", 0));
		// Loveplay keeps out whom the user liked or disliked before its first page, so that paging by offset stays in step.
		if (action.equals("match") && r.i("skip", 0) == 0) {
			Set<Integer> swiped = new HashSet<>();
			for (JSONObject l : s.likes) if (l.optInt("from") == my) swiped.add(l.optInt("to"));
			for (JSONObject d : s.dislikes) if (d.optInt("from") == my) swiped.add(d.optInt("to"));
			s.loveplaySwiped.put(my, swiped);
		}
		List<Object[]> found = new ArrayList<>();   // {user, isnew, sort key}
		for (JSONObject u : s.users) {
			if (!s.visible(me, u)) continue;
			int id = Store.id(u);
			double dist = u.has("lat") ? Store.distance(lat, lng, u.optDouble("lat"), u.optDouble("lng")) : -1;
			switch (action) {
				case "match":
				case "search":
					if (action.equals("match") && (u.getJSONArray("avatars").length() == 0
							|| s.loveplaySwiped.getOrDefault(my, new HashSet<>()).contains(id))) break;
					if (dist >= 0 && fits(f, u, dist)) found.add(new Object[]{u, Store.now() - u.optLong("registered") < 7 * 86400000L, dist});
					break;
				case "matches":
					if (s.match(my, id)) found.add(new Object[]{u, !s.matchSeen.contains(my + ":" + id),
							-(double) Math.max(s.find(s.likes, my, id).optLong("time"), s.find(s.likes, id, my).optLong("time"))});
					break;
				case "liked":
					JSONObject l = "true".equals(r.p("reverse")) ? s.find(s.likes, id, my) : s.find(s.likes, my, id);
					if (l != null) found.add(new Object[]{u, !l.optBoolean("seen"), -(double) l.optLong("time")});
					break;
				case "visitors":
					long last = 0;
					boolean unseen = false;
					for (JSONObject v : s.visits) {
						if (v.optInt("from") == id && v.optInt("to") == my) {
							last = Math.max(last, v.optLong("time"));
							unseen |= !v.optBoolean("seen");
						}
					}
					if (last > 0) found.add(new Object[]{u, unseen, -(double) last});
					break;
			}
		}
		found.sort((a, b) -> Double.compare((Double) a[2], (Double) b[2]));
		int skip = Math.max(0, r.i("skip", 0)), take = r.i("take", Integer.MAX_VALUE);
		JSONArray out = new JSONArray();
		for (int i = skip; i < found.size() && i - skip < take; i++) {
			out.put(s.listUser((JSONObject) found.get(i)[0], me, lat, lng, (Boolean) found.get(i)[1]));
		}
		return new JSONObject().put("success", true).put("users", out);
	}

	/** Age, gender, orientation (0 = other sex, 1 = same sex, 2 = both, as the wizard's 1..3 less one) and radius. */
	static boolean fits(JSONObject f, JSONObject u, double dist) {
		int age = Store.age(u), g = u.optInt("gender");
		return age >= f.optInt("AgeFrom") && age <= f.optInt("AgeTo")
				&& ((g == 2 && f.optBoolean("GenderMale")) || (g == 1 && f.optBoolean("GenderFemale")))
				&& u.optInt("sexualOrientation") == f.optInt("SexualOrientation") + 1
				&& dist >= f.optInt("RadiusFrom") && dist <= f.optInt("RadiusTo");
	}

	JSONObject news(JSONObject me) throws JSONException {
		JSONObject p = s.profile(me, me, "en"), out = new JSONObject().put("count", p.getInt("countNotifications"));
		for (String k : new String[]{"countNotificationsLikesOfProfile", "countNotificationsMatchOfProfile", "countNotificationsVisitorsOfProfile"}) {
			out.put(k, p.getInt(k));
		}
		return out;
	}

	/** type 1 likes, 2 matches, 3 visitors: marks them seen. */
	JSONObject viewAll(BackendServer.Req r, JSONObject me) throws JSONException {
		int my = Store.id(me), type = r.i("type", 0);
		for (JSONObject l : s.likes) {
			if (type == 1 && l.optInt("to") == my) l.put("seen", true);
			if (type == 2 && l.optInt("to") == my && s.likes(my, l.optInt("from"))) s.matchSeen.add(my + ":" + l.optInt("from"));
		}
		for (JSONObject v : s.visits) if (type == 3 && v.optInt("to") == my) v.put("seen", true);
		return ok();
	}

	/** Like toggles; a like back makes a match. A dislike takes a like back and keeps the user out of Loveplay. */
	JSONObject like(BackendServer.Req r, JSONObject me, boolean dislike) throws JSONException {
		JSONObject u = target(r);
		if (!s.visible(me, u)) return error("USER_NOT_FOUND");
		int my = Store.id(me), id = Store.id(u);
		JSONObject old = s.find(s.likes, my, id);
		if (old != null) s.likes.remove(old);
		if (dislike) {
			if (!s.has(s.dislikes, my, id)) s.dislikes.add(new JSONObject().put("from", my).put("to", id));
		} else if (old == null) {
			s.dislikes.remove(s.find(s.dislikes, my, id));
			s.likes.add(new JSONObject().put("from", my).put("to", id).put("seen", false).put("time", Store.now()));
		}
		boolean checked = s.likes(my, id);
		return new JSONObject().put("error", false).put("checked", checked).put("isMatch", checked && s.likes(id, my))
				.put("pictureMedium", firstMedium(u)).put("myPictureMedium", firstMedium(me));
	}

	String firstMedium(JSONObject u) throws JSONException {
		JSONArray av = s.avatars(u);
		return av.length() > 0 ? av.getJSONObject(0).getString("pictureMedium") : "";
	}

	JSONObject profileView(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject u = target(r);
		if (!s.visible(me, u)) return error("USER_NOT_FOUND");
		s.visits.add(new JSONObject().put("from", Store.id(me)).put("to", Store.id(u)).put("seen", false).put("time", Store.now()));
		return ok();
	}

	// ---- credits ----

	/** Unlocks a profile for credits; refuses (error true) without enough. credits is always the balance. */
	JSONObject unlock(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject u = target(r);
		int credits = me.optInt("credits");
		if (!s.visible(me, u) || (!s.unlocked(me, u) && credits < PROFILE_UNLOCK_CREDITS)) {
			return new JSONObject().put("error", true).put("credits", credits);
		}
		if (!s.unlocked(me, u)) {
			me.put("credits", credits - PROFILE_UNLOCK_CREDITS);
			s.unlocks.add(new JSONObject().put("from", Store.id(me)).put("to", Store.id(u)));
			s.ledger.add(new JSONObject().put("user", Store.id(me)).put("type", r.p("type", "profile")).put("amount", -PROFILE_UNLOCK_CREDITS));
		}
		return new JSONObject().put("error", false).put("credits", me.optInt("credits"));
	}

	/** A credit pack (type two_<n>_credits) or a reward (type manual with amount); a purchase token counts once. */
	JSONObject buy(BackendServer.Req r, JSONObject me) throws JSONException {
		String type = r.p("type", ""), buytoken = r.p("buytoken", "");
		int amount = type.equals("manual") ? r.i("amount", 0) : type.matches("two_\\d+_credits") ? Integer.parseInt(type.split("_")[1]) : 0;
		if (amount <= 0 || buytoken.isEmpty()) return error("UNKNOWN_PRODUCT").put("credits", me.optInt("credits"));
		for (JSONObject l : s.ledger) {
			if (!buytoken.equals("rewarded") && buytoken.equals(l.optString("buytoken"))) {
				return error("ALREADY_ACTIVATED").put("credits", me.optInt("credits"));
			}
		}
		me.put("credits", me.optInt("credits") + amount);
		s.ledger.add(new JSONObject().put("user", Store.id(me)).put("type", type).put("amount", amount)
				.put("buytoken", buytoken).put("orderID", r.p("orderID", "")));
		return error("ACTIVATED").put("credits", me.optInt("credits"));
	}

	JSONObject subscribe(BackendServer.Req r, JSONObject me) throws JSONException {
		if (r.p("buytoken", "").isEmpty() || r.p("type", "").isEmpty()) return new JSONObject().put("response", "NO_PURCHASE");
		if (me.optBoolean("premium")) return new JSONObject().put("response", "USER_HAS_SUBSCRIPTION");
		me.put("premium", true);
		s.ledger.add(new JSONObject().put("user", Store.id(me)).put("type", r.p("type")).put("amount", 0)
				.put("buytoken", r.p("buytoken")).put("orderID", r.p("orderID", "")));
		return new JSONObject().put("response", "USER_ADD_SUBSCRIPTION");
	}

	/** Credits once per share type. */
	JSONObject share(BackendServer.Req r, JSONObject me) throws JSONException {
		String type = r.p("type", "");
		Integer increase = SHARE_CREDITS.get(type);
		JSONObject out = new JSONObject().put("status", "OK").put("credits", me.optInt("credits")).put("increase", 0);
		if (increase == null) return out.put("status", "ERROR").put("error", "UNKNOWN_TYPE");
		if (s.has(s.shares, Store.id(me), type)) return out.put("error", "ALREADY_SHARED");
		s.shares.add(new JSONObject().put("user", Store.id(me)).put("type", type));
		me.put("credits", me.optInt("credits") + increase);
		s.ledger.add(new JSONObject().put("user", Store.id(me)).put("type", "share_" + type).put("amount", increase));
		return out.put("error", "USER_SHARED").put("credits", me.optInt("credits")).put("increase", increase);
	}

	// ---- blocks and reports ----

	/** Admins block the account itself (login then answers ACCOUNT_BLOCKED); other users block it for themselves. */
	JSONObject block(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject u = target(r);
		if (!me.optBoolean("admin")) return blockUser(r, me);
		if (u == null || u == me) return new JSONObject().put("error", true);
		u.put("status", "blocked").put("blockReason", r.i("type", 0));
		s.tokens.values().removeIf(id -> id == Store.id(u));
		return ok();
	}

	/** One user blocks another: neither sees the other any more, their conversation included. */
	JSONObject blockUser(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject u = target(r);
		if (u == null) return error("USER_NOT_FOUND");
		if (!s.has(s.blocks, Store.id(me), Store.id(u))) s.blocks.add(new JSONObject().put("from", Store.id(me)).put("to", Store.id(u)));
		return ok();
	}

	JSONObject canSendMessage(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject u = target(r);
		boolean can = s.visible(me, u);
		JSONObject c = can ? s.conversation(Store.id(me), Store.id(u)) : null;
		return new JSONObject().put("error", !can).put("canSendMessage", can).put("ConversationID", c == null ? 0 : c.getInt("ID"));
	}

	// ---- messages ----

	/** messages: own conversations and those accepted, newest first, paged; requests: those others started and not yet accepted. */
	JSONObject inbox(BackendServer.Req r, JSONObject me) throws JSONException {
		int my = Store.id(me);
		List<JSONObject> all = s.conversationsOf(my);
		all.sort((a, b) -> Long.compare(last(b), last(a)));
		JSONArray messages = new JSONArray(), requests = new JSONArray();
		int skip = Math.max(0, r.i("skip", 0)), take = r.i("take", Integer.MAX_VALUE), n = 0;
		for (JSONObject c : all) {
			if (c.optBoolean("accepted") || c.optInt("starter") == my) {
				if (n >= skip && n - skip < take) messages.put(s.inboxLine(c, my));
				n++;
			} else {
				requests.put(s.inboxLine(c, my));
			}
		}
		return new JSONObject().put("messages", messages).put("requests", requests);
	}

	static long last(JSONObject c) {
		JSONArray m = c.optJSONArray("messages");
		return m.length() == 0 ? 0 : m.optJSONObject(m.length() - 1).optLong("time");
	}

	JSONObject accept(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject c = s.conversation(r.i("ConversationID", 0));
		if (c == null || c.optInt("recipient") != Store.id(me)) return new JSONObject().put("error", true);
		c.put("accepted", true);
		return ok();
	}

	JSONObject conversationOf(BackendServer.Req r, JSONObject me) {
		JSONObject c = s.conversation(r.i("conversationID", r.i("ConversationID", 0)));
		if (c != null && (c.optInt("starter") == Store.id(me) || c.optInt("recipient") == Store.id(me))) return c;
		JSONObject u = target(r);
		return u == null ? null : s.conversation(Store.id(me), Store.id(u));
	}

	/** The messages oldest first; the other side's become read. */
	JSONObject conversation(BackendServer.Req r, JSONObject me) throws JSONException {
		JSONObject c = conversationOf(r, me);
		JSONArray out = new JSONArray();
		if (c == null || !s.conversationsOf(Store.id(me)).contains(c)) {
			return new JSONObject().put("ConversationID", 0).put("accepted", false).put("messages", out);
		}
		JSONArray ms = c.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			if (m.optInt("from") != Store.id(me)) m.put("read", true);
			out.put(s.message(c, m));
		}
		return new JSONObject().put("ConversationID", c.getInt("ID")).put("accepted", c.optBoolean("accepted")).put("messages", out);
	}

	/** A first message opens a conversation that is a request for the peer until they accept or answer. */
	JSONObject saveMessage(BackendServer.Req r, JSONObject me) throws JSONException {
		String text = r.p("message", "").trim();
		JSONObject c = conversationOf(r, me);
		JSONObject u = c != null ? s.user(Store.peer(c, Store.id(me))) : target(r);
		if (!s.visible(me, u)) return error("USER_NOT_AVAILABLE");
		if (text.isEmpty()) return error("EMPTY_MESSAGE");
		if (c == null) {
			c = new JSONObject().put("ID", s.nextConversationID++).put("starter", Store.id(me)).put("recipient", Store.id(u))
					.put("accepted", false).put("messages", new JSONArray());
			s.conversations.add(c);
		}
		if (c.optInt("recipient") == Store.id(me)) c.put("accepted", true);
		JSONObject m = new JSONObject().put("ID", s.nextMessageID++).put("from", Store.id(me)).put("text", text)
				.put("time", Store.now()).put("read", false);
		c.getJSONArray("messages").put(m);
		return new JSONObject().put("error", false).put("ConversationID", c.getInt("ID"))
				.put("isRequest", !c.optBoolean("accepted")).put("message", s.message(c, m));
	}
}
