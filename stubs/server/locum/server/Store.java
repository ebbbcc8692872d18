// The replacement server for Locum's REST API: a stand-in written for running and testing the
// app here. This file holds its data, all in memory.
package locum.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Users, clinics, jobs and messages, with the model's field names so that Gson writes them as
 * the app reads them. Transient fields are the server's own and never sent. Requests are served
 * one at a time while holding this object's lock; tests read through the synchronized getters.
 */
public class Store {

	public static final int GROUP_DOCTOR = 3;
	public static final int GROUP_CLINIC_MANAGER = 4;

	public static final String[] SPECIALITIES = { "General Practice", "Internal Medicine",
			"Paediatrics", "Obstetrics and Gynaecology", "Dermatology", "Orthopaedics",
			"Psychiatry", "Ophthalmology" };

	public static class User {
		public int id;
		public String username;
		public String fullname;
		public String phoneNumber;
		public String email;
		public String mcr;
		public int[] groups;
		public transient String password;
		public transient String dob;
		public transient List<String> specialities = new ArrayList<String>();
		public transient List<String> pushTokens = new ArrayList<String>();
		public transient int loginAttempts;
	}

	public static class Clinic {
		public int id;
		public int registrar;
		public String clinicname;
		public String contactName;
		public String phoneNumber;
		public String addressStreet;
		public String addressCity;
		public String addressState;
		public String addressCountry;
		public String addressCode;
		public String addressZone;
		/** Ids of the users who have this clinic in their list, the registrar first. */
		public transient List<Integer> adders = new ArrayList<Integer>();
	}

	public static class Job {
		public int id;
		public long startTime;
		public long endTime;
		public long postDate;
		public int duration;
		public int payPerHour;
		public String contactName;
		public String contactPhone;
		public String description;
		public int flag;
		public int clinic;
		public int poster;
		public int booker;
		public String bookerName = "";
		public String clinicName;
		public String clinicZone = "";
	}

	public static class Message {
		public int id;
		/** 0 inbox, 1 sent. */
		public int type;
		public boolean readStatus;
		public boolean replyStatus;
		public String authorName;
		public String subject;
		public String text;
		public long receivedTime;
		public long sentTime;
		/** Id of the user whose inbox or sent list holds this copy. */
		public transient int owner;
		/** The recipients as sent, "a;b". */
		public transient String to;
	}

	final List<User> users = new ArrayList<User>();
	final List<Clinic> clinics = new ArrayList<Clinic>();
	final List<Job> jobs = new ArrayList<Job>();
	final List<Message> messages = new ArrayList<Message>();
	final List<String> specialities = new ArrayList<String>();
	private int nextId;

	Store() {
		reset();
	}

	public synchronized void reset() {
		users.clear();
		clinics.clear();
		jobs.clear();
		messages.clear();
		specialities.clear();
		specialities.addAll(Arrays.asList(SPECIALITIES));
		nextId = 1;
	}

	synchronized int newId() {
		return nextId++;
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users);
	}

	public synchronized List<Clinic> clinics() {
		return new ArrayList<Clinic>(clinics);
	}

	public synchronized List<Job> jobs() {
		return new ArrayList<Job>(jobs);
	}

	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages);
	}

	/** The user with this user name or email, or null. */
	public synchronized User user(String usernameOrEmail) {
		for (User u : users) {
			if (u.username.equals(usernameOrEmail)
					|| (u.email != null && u.email.length() != 0 && u.email.equalsIgnoreCase(usernameOrEmail))) {
				return u;
			}
		}
		return null;
	}

	public synchronized User user(int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	public synchronized Clinic clinic(int id) {
		for (Clinic c : clinics) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** The clinic of this name (case and outer spaces ignored), or null. */
	public synchronized Clinic clinic(String name) {
		for (Clinic c : clinics) {
			if (c.clinicname.trim().equalsIgnoreCase(name.trim())) {
				return c;
			}
		}
		return null;
	}

	public synchronized Job job(int id) {
		for (Job j : jobs) {
			if (j.id == id) {
				return j;
			}
		}
		return null;
	}

	/** The inbox (type 0) and sent (type 1) copies held by the user of this name. */
	public synchronized List<Message> messagesOf(String username) {
		List<Message> list = new ArrayList<Message>();
		User u = user(username);
		for (Message m : messages) {
			if (u != null && m.owner == u.id) {
				list.add(m);
			}
		}
		return list;
	}
}
