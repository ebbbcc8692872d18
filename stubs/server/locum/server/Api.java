// The replacement server for Locum's REST API: a stand-in written for running and testing the
// app here. This file answers each call the app makes.
package locum.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import locum.server.LocumServer.Call;
import locum.server.LocumServer.Fail;
import locum.server.LocumServer.Reply;
import locum.server.Store.Clinic;
import locum.server.Store.Job;
import locum.server.Store.Message;
import locum.server.Store.User;

class Api {

	/**
	 * Search's timingId is an index into timings_array, the parts of a day: 0 morning 06-12,
	 * 1 afternoon 12-18, 2 evening 18-24, 3 night 00-06. A job matches when its start hour
	 * (server time zone) is in [from, until).
	 */
	static final int[][] TIMING_HOURS = { { 6, 12 }, { 12, 18 }, { 18, 24 }, { 0, 6 } };

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

	private final Store store;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	Api(Store store) {
		this.store = store;
	}

	Reply handle(Call c) {
		String p = c.path;
		boolean get = c.method.equals("GET");
		boolean post = c.method.equals("POST");
		if (post && p.equals("j_spring_security_check")) {
			return login(c);
		} else if (post && p.equals("rest/signup/checkUserName")) {
			User u = store.user(text(body(c), "username"));
			return Reply.text(200, u == null ? "Available" : "Not available");
		} else if (post && p.equals("rest/signup")) {
			return signUp(c);
		} else if (get && p.equals("rest/signup/specialities")) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (String name : store.specialities) {
				list.add(Map.of("name", name));
			}
			return json(list);
		} else if (!p.startsWith("rest/api/")) {
			throw new Fail(404, "Not found: " + p);
		}

		User me = authenticate(c);
		p = p.substring("rest/api/".length());
		if (get && p.startsWith("clinic/name/")) {
			Clinic clinic = store.clinic(p.substring("clinic/name/".length()));
			if (clinic == null) {
				throw new Fail(404, "Clinic not found");
			}
			return json(clinic);
		}
		// "job/12/book" gives the key "POST job/#/book" and s[1] = "12"
		String[] s = p.split("/");
		String key = c.method + " " + s[0];
		if (s.length > 1) {
			key += "/" + (s[1].matches("[0-9,]+") ? "#" : s[1]);
		}
		if (s.length > 2) {
			key += "/" + s[2];
		}
		switch (key) {
		case "GET user":
			return json(me);
		case "GET user/#":
			return json(user(id(s[1])));
		case "POST user/#":
			return saveUser(c, me, id(s[1]));
		case "POST pushnotifications":
			String token = required(body(c), "token");
			if (!me.pushTokens.contains(token)) {
				me.pushTokens.add(token);
			}
			return Reply.text(200, "Token registered");
		case "POST pushnotifications/delete":
			me.pushTokens.remove(text(body(c), "token"));
			return Reply.text(200, "Token deleted");
		case "GET clinics":
			return listClinics(c);
		case "POST clinics":
			return addClinic(c, me);
		case "GET clinic/#":
			return json(clinic(id(s[1])));
		case "POST clinic/#":
			return saveClinic(c, me, clinic(id(s[1])));
		case "POST clinic/#/delete":
			store.clinics.remove(registrarOnly(me, clinic(id(s[1]))));
			return Reply.text(200, "Clinic deleted");
		case "POST clinic/#/unadd":
			if (!clinic(id(s[1])).adders.remove(Integer.valueOf(me.id))) {
				throw new Fail(409, "This clinic is not in your list");
			}
			return Reply.text(200, "Clinic removed from your list");
		case "GET jobs":
			return listJobs(c);
		case "GET jobs/#":
			List<Job> listed = new ArrayList<Job>();
			for (String one : s[1].split(",")) {
				Job job = one.length() == 0 ? null : store.job(id(one));
				if (job != null) {
					listed.add(job);
				}
			}
			return jobs(listed);
		case "POST jobs":
			Job job = new Job();
			job.id = store.newId();
			job.poster = me.id;
			job.postDate = now();
			fillJob(job, body(c), me);
			store.jobs.add(job);
			return Reply.text(201, "Job posted");
		case "GET jobschedules":
			List<Job> mine = new ArrayList<Job>();
			for (Job j : store.jobs) {
				if (j.poster == me.id || j.booker == me.id) {
					mine.add(j);
				}
			}
			return jobs(mine);
		case "POST job/#":
			fillJob(posterOnly(me, job(id(s[1]))), body(c), me);
			return Reply.text(200, "Job saved");
		case "POST job/#/delete":
			store.jobs.remove(posterOnly(me, job(id(s[1]))));
			return Reply.text(200, "Job deleted");
		case "POST job/#/book":
			return book(me, job(id(s[1])));
		case "POST job/#/cancel":
			return cancel(me, job(id(s[1])));
		case "GET message/all":
			List<Message> messages = new ArrayList<Message>();
			for (Message m : store.messages) {
				if (m.owner == me.id) {
					messages.add(m);
				}
			}
			messages.sort(Comparator.comparingInt((Message m) -> m.id).reversed());
			return json(messages);
		case "POST sendmessage":
			return sendMessage(c, me);
		case "POST inbox/#/read":
			message(me, 0, id(s[1])).readStatus = true;
			return Reply.text(200, "Message read");
		case "POST inbox/#/delete":
			store.messages.remove(message(me, 0, id(s[1])));
			return Reply.text(200, "Message deleted");
		case "POST sent/#/delete":
			store.messages.remove(message(me, 1, id(s[1])));
			return Reply.text(200, "Message deleted");
		default:
			throw new Fail(404, "Not found: " + c.method + " " + c.path);
		}
	}

	// ---- users

	/** Form j_username (user name or email), j_password; failures count per user. */
	private Reply login(Call c) {
		Map<String, String> form = LocumServer.parameters(c.body, true);
		User u = store.user(form.getOrDefault("j_username", ""));
		if (u == null) {
			throw new Fail(401, "Unknown user name or email");
		}
		if (!u.password.equals(form.get("j_password"))) {
			u.loginAttempts++;
			return Reply.text(200, "loginAttempts=" + u.loginAttempts);
		}
		u.loginAttempts = 0;
		return Reply.text(200, "Signed in");
	}

	/** Every rest/api call carries Basic credentials: user name or email, and password. */
	private User authenticate(Call c) {
		if (c.authorization == null || !c.authorization.startsWith("Basic ")) {
			throw new Fail(401, "Sign in required");
		}
		String pair;
		try {
			pair = new String(Base64.getMimeDecoder().decode(c.authorization.substring(6).trim()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail(401, "Bad credentials");
		}
		int colon = pair.indexOf(':');
		User u = colon < 0 ? null : store.user(pair.substring(0, colon));
		if (u == null || !u.password.equals(pair.substring(colon + 1))) {
			throw new Fail(401, "Wrong user name or password");
		}
		return u;
	}

	/** JSON username, password, fullname, ic2 (MCR), email, phonenumber, dob, groupname, specialities "[A,B]". */
	private Reply signUp(Call c) {
		JsonObject o = body(c);
		User u = new User();
		u.username = required(o, "username").trim();
		u.password = required(o, "password");
		u.email = text(o, "email").trim();
		if (store.user(u.username) != null) {
			throw new Fail(409, "User name is taken");
		}
		if (u.email.length() != 0 && store.user(u.email) != null) {
			throw new Fail(409, "Email is already used");
		}
		String group = text(o, "groupname");
		if (group.equalsIgnoreCase("doctor")) {
			u.groups = new int[] { Store.GROUP_DOCTOR };
		} else if (group.equalsIgnoreCase("clinic manager")) {
			u.groups = new int[] { Store.GROUP_CLINIC_MANAGER };
		} else {
			throw new Fail(400, "Unknown group: " + group);
		}
		u.fullname = text(o, "fullname");
		u.mcr = text(o, "ic2");
		u.phoneNumber = text(o, "phonenumber");
		u.dob = text(o, "dob");
		for (String name : text(o, "specialities").replace("[", "").replace("]", "").split(",")) {
			if (name.trim().length() != 0) {
				u.specialities.add(name.trim());
			}
		}
		u.id = store.newId();
		store.users.add(u);
		return Reply.text(201, "Account created");
	}

	/** JSON fullname, phonenumber and, when changing it, password: only the keys sent change. */
	private Reply saveUser(Call c, User me, int id) {
		if (user(id) != me) {
			throw new Fail(403, "You can only change your own profile");
		}
		JsonObject o = body(c);
		if (o.has("fullname")) {
			me.fullname = text(o, "fullname");
		}
		if (o.has("phonenumber")) {
			me.phoneNumber = text(o, "phonenumber");
		}
		if (text(o, "password").length() != 0) {
			me.password = text(o, "password");
		}
		return Reply.text(200, "Profile saved");
	}

	private User user(int id) {
		User u = store.user(id);
		if (u == null) {
			throw new Fail(404, "User not found");
		}
		return u;
	}

	// ---- clinics

	private Reply listClinics(Call c) {
		String adder = c.query.get("adderId");
		List<Clinic> list = new ArrayList<Clinic>();
		for (Clinic clinic : store.clinics) {
			if (adder == null || clinic.adders.contains(id(adder))) {
				list.add(clinic);
			}
		}
		return json(list);
	}

	/** A new clinic has the caller as registrar and adder; an existing name adds the caller. */
	private Reply addClinic(Call c, User me) {
		JsonObject o = body(c);
		Clinic clinic = store.clinic(required(o, "clinicname"));
		if (clinic != null) {
			if (clinic.adders.contains(me.id)) {
				throw new Fail(409, "This clinic is already in your list");
			}
			clinic.adders.add(me.id);
			return Reply.text(201, "Clinic added");
		}
		clinic = new Clinic();
		clinic.id = store.newId();
		clinic.registrar = me.id;
		clinic.adders.add(me.id);
		fillClinic(clinic, o);
		store.clinics.add(clinic);
		return Reply.text(201, "Clinic added");
	}

	private Reply saveClinic(Call c, User me, Clinic clinic) {
		registrarOnly(me, clinic);
		JsonObject o = body(c);
		Clinic same = store.clinic(required(o, "clinicname"));
		if (same != null && same != clinic) {
			throw new Fail(409, "Another clinic has this name");
		}
		fillClinic(clinic, o);
		return Reply.text(200, "Clinic saved");
	}

	private void fillClinic(Clinic clinic, JsonObject o) {
		clinic.clinicname = required(o, "clinicname").trim();
		clinic.addressStreet = text(o, "addressstreet");
		clinic.addressCity = text(o, "addresscity");
		clinic.addressState = text(o, "addressstate");
		clinic.addressCountry = text(o, "addresscountry");
		clinic.addressCode = text(o, "addresscode");
		clinic.addressZone = text(o, "addresszone");
		clinic.contactName = text(o, "contactname");
		clinic.phoneNumber = text(o, "phonenumber");
	}

	private Clinic clinic(int id) {
		Clinic clinic = store.clinic(id);
		if (clinic == null) {
			throw new Fail(404, "Clinic not found");
		}
		return clinic;
	}

	private Clinic registrarOnly(User me, Clinic clinic) {
		if (clinic.registrar != me.id) {
			throw new Fail(403, "Only the clinic's registrar can change it");
		}
		return clinic;
	}

	// ---- jobs

	/** startFrom, startUntil (dd-MM-yyyy, both days in), zone, timingId, flagId, statusId, minPay, q. */
	private Reply listJobs(Call c) {
		LocalDate from = day(c, "startFrom");
		LocalDate until = day(c, "startUntil");
		String zone = c.query.get("zone");
		int timing = index(c, "timingId", TIMING_HOURS.length);
		int flag = index(c, "flagId", Integer.MAX_VALUE);
		int status = index(c, "statusId", 2);
		int minPay = index(c, "minPay", Integer.MAX_VALUE);
		String q = c.query.getOrDefault("q", "").trim().toLowerCase();
		List<Job> list = new ArrayList<Job>();
		for (Job j : store.jobs) {
			ZonedDateTime start = Instant.ofEpochSecond(j.startTime).atZone(ZoneId.systemDefault());
			if ((from != null && start.toLocalDate().isBefore(from))
					|| (until != null && start.toLocalDate().isAfter(until))
					|| (zone != null && !zone.equalsIgnoreCase(j.clinicZone))
					|| (timing != -1 && (start.getHour() < TIMING_HOURS[timing][0]
							|| start.getHour() >= TIMING_HOURS[timing][1]))
					|| (flag != -1 && j.flag != flag)
					|| (status == 0 && j.booker != 0) || (status == 1 && j.booker == 0)
					|| j.payPerHour < minPay
					|| !j.description.toLowerCase().contains(q)) {
				continue;
			}
			list.add(j);
		}
		return jobs(list);
	}

	/** JSON contactname, contactphone, clinicid, duration, payperhour, description, starttime, endtime, flag. */
	private void fillJob(Job job, JsonObject o, User me) {
		Clinic clinic = clinic((int) number(o, "clinicid"));
		if (!clinic.adders.contains(me.id)) {
			throw new Fail(403, "This clinic is not in your list");
		}
		long start = number(o, "starttime");
		long end = number(o, "endtime");
		int duration = (int) number(o, "duration");
		int pay = (int) number(o, "payperhour");
		int flag = (int) number(o, "flag");
		if (end <= start) {
			throw new Fail(400, "The end must be after the start");
		}
		if (duration <= 0 || pay < 0 || flag < 0) {
			throw new Fail(400, "Bad duration, pay or flag");
		}
		job.contactName = text(o, "contactname");
		job.contactPhone = text(o, "contactphone");
		job.clinic = clinic.id;
		job.clinicName = clinic.clinicname;
		job.clinicZone = clinic.addressZone;
		job.duration = duration;
		job.payPerHour = pay;
		job.description = text(o, "description");
		job.startTime = start;
		job.endTime = end;
		job.flag = flag;
	}

	private Reply book(User me, Job job) {
		if (job.poster == me.id) {
			throw new Fail(403, "You cannot book your own job");
		}
		if (job.booker != 0) {
			throw new Fail(409, "This job is already booked");
		}
		job.booker = me.id;
		return Reply.text(200, "Job booked");
	}

	private Reply cancel(User me, Job job) {
		if (job.booker == 0) {
			throw new Fail(409, "This job is not booked");
		}
		if (job.booker != me.id && job.poster != me.id) {
			throw new Fail(403, "Only the booker or the poster can cancel a booking");
		}
		job.booker = 0;
		return Reply.text(200, "Booking cancelled");
	}

	private Job job(int id) {
		Job job = store.job(id);
		if (job == null) {
			throw new Fail(404, "Job not found");
		}
		return job;
	}

	private Job posterOnly(User me, Job job) {
		if (job.poster != me.id) {
			throw new Fail(403, "Only the job's poster can change it");
		}
		return job;
	}

	/** Jobs by start time, each with its booker's full name ("" when free). */
	private Reply jobs(List<Job> list) {
		list.sort(Comparator.comparingLong((Job j) -> j.startTime).thenComparingInt(j -> j.id));
		for (Job j : list) {
			User booker = store.user(j.booker);
			j.bookerName = booker == null ? "" : booker.fullname;
		}
		return json(list);
	}

	private static LocalDate day(Call c, String key) {
		String value = c.query.get(key);
		try {
			return value == null ? null : LocalDate.parse(value, DAY);
		} catch (DateTimeParseException e) {
			throw new Fail(400, key + " must be dd-MM-yyyy");
		}
	}

	/** A query number in [0, bound), or -1 when left out. */
	private static int index(Call c, String key, int bound) {
		String value = c.query.get(key);
		if (value == null) {
			return -1;
		}
		int i = id(value);
		if (i < 0 || i >= bound) {
			throw new Fail(400, "Bad " + key);
		}
		return i;
	}

	// ---- messages

	/** JSON subject, text, to ("a;b"), bcc, replyid (-1 for a new message). */
	private Reply sendMessage(Call c, User me) {
		JsonObject o = body(c);
		List<User> recipients = new ArrayList<User>();
		for (String name : (text(o, "to") + ";" + text(o, "bcc")).split(";")) {
			if (name.trim().length() != 0) {
				User u = store.user(name.trim());
				if (u == null) {
					throw new Fail(404, "Unknown recipient: " + name.trim());
				}
				if (!recipients.contains(u)) {
					recipients.add(u);
				}
			}
		}
		if (recipients.isEmpty()) {
			throw new Fail(400, "No recipient");
		}
		long replyId = o.has("replyid") ? number(o, "replyid") : -1;
		Message original = replyId == -1 ? null : message(me, 0, (int) replyId);
		long now = now();
		for (User u : recipients) {
			store.messages.add(copy(o, me, u.id, 0, now));
		}
		store.messages.add(copy(o, me, me.id, 1, now));
		if (original != null) {
			original.replyStatus = true;
		}
		return Reply.text(201, "Message sent");
	}

	private Message copy(JsonObject o, User author, int owner, int type, long time) {
		Message m = new Message();
		m.id = store.newId();
		m.type = type;
		m.readStatus = type == 1;
		m.owner = owner;
		m.authorName = author.username;
		m.subject = text(o, "subject");
		m.text = text(o, "text");
		m.to = text(o, "to");
		m.receivedTime = time;
		m.sentTime = time;
		return m;
	}

	/** The caller's copy of this id in the inbox (type 0) or sent list (type 1). */
	private Message message(User me, int type, int id) {
		for (Message m : store.messages) {
			if (m.id == id && m.owner == me.id && m.type == type) {
				return m;
			}
		}
		throw new Fail(404, "Message not found");
	}

	// ---- helpers

	private JsonObject body(Call c) {
		if (c.body.trim().length() == 0) {
			return new JsonObject();
		}
		try {
			return JsonParser.parseString(c.body).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "The body is not a JSON object");
		}
	}

	/** The value as text ("" when left out); numbers come as their text. */
	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static String required(JsonObject o, String key) {
		String value = text(o, key);
		if (value.trim().length() == 0) {
			throw new Fail(400, "Missing " + key);
		}
		return value;
	}

	/** A number sent as a JSON number or as text. */
	private static long number(JsonObject o, String key) {
		try {
			return Long.parseLong(required(o, key).trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad " + key);
		}
	}

	private static int id(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad number: " + s);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private Reply json(Object o) {
		return Reply.json(gson.toJson(o));
	}
}
