/*
 * Turns clinic replies into LocumClinic objects. It hands each path to a LocumUserJsonReader,
 * which does the authenticated GET, and parses the body with Gson.
 */
package sg.com.dordabex.locum.data.task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import sg.com.dordabex.locum.model.LocumClinic;

/**
 * Reads clinics from the server with Basic authentication. Runs the request on the calling
 * thread, so call it from a background task. Any failure is thrown (RestTemplate's exceptions for
 * 4xx, 5xx and unreachable server, RestClientException for any other status but 200).
 */
public class LocumClinicJsonReader {
	/** Does the authenticated GETs for this reader too. */
	private LocumUserJsonReader mReader;

	public LocumClinicJsonReader(String usernameOrEmail, String password) {
		mReader = new LocumUserJsonReader(usernameOrEmail, password);
	}

	/**
	 * The clinics added by a user: GET rest/api/clinics?adderId={id}.
	 */
	public List<LocumClinic> searchClinicAddedBy(int adderId) {
		// get pastes the path in as it is, so the query string travels with it.
		String responseText = mReader.get("clinics?adderId=" + adderId);
		// The anonymous TypeToken subclass keeps the element type, so Gson builds LocumClinic
		// objects rather than generic maps.
		final Type collectionType = new TypeToken<ArrayList<LocumClinic>>(){}.getType();
		List<LocumClinic> clinics = new Gson().fromJson(responseText, collectionType);
		return clinics;
	}

	/**
	 * One clinic by id: GET rest/api/clinic/{id}.
	 */
	public LocumClinic getClinic(int id) {
		String responseText = mReader.get("clinic/" + id);
		return new Gson().fromJson(responseText, LocumClinic.class);
	}
}
