/*
 * Performs authenticated GETs against rest/api. whoami and getUser go through get, which builds
 * the URL, sends the credentials given to the constructor as Basic authentication, and returns the
 * body of a 200 reply. They then parse that body into a LocumUser. LocumClinicJsonReader and the
 * clinic name suggestions reuse get with their own paths.
 */
package sg.com.dordabex.locum.data.task;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import sg.com.dordabex.locum.AppDelegate;
import sg.com.dordabex.locum.model.LocumUser;
import sg.com.dordabex.locum.util.DordabexUtil;

/**
 * Reads users from the server with Basic authentication. Runs the request on the calling thread,
 * so call it from a background task. Any failure is thrown (RestTemplate's exceptions for 4xx,
 * 5xx and unreachable server, RestClientException for any other status but 200).
 */
public class LocumUserJsonReader {
	/**
	 * Held for the reader's life and sent with every request.
	 */
	private String mUsernameOrEmail;
	private String mPassword;

	public LocumUserJsonReader(String usernameOrEmail, String password) {
		mUsernameOrEmail = usernameOrEmail;
		mPassword = password;
	}

	/**
	 * The signed-in user: GET rest/api/user.
	 */
	public LocumUser whoami() {
		String responseText = get("user");
		return new Gson().fromJson(responseText, LocumUser.class);
	}

	/**
	 * Any user by id: GET rest/api/user/{id}.
	 */
	public LocumUser getUser(int id) {
		String responseText = get("user/" + id);
		return new Gson().fromJson(responseText, LocumUser.class);
	}

	/**
	 * GET rest/api/{path} as this user; the body of a 200 reply.
	 */
	public String get(String path) {
		String base = DordabexUtil.concatHostNameAndPort(AppDelegate.SERVER_URL, AppDelegate.SERVER_PORT);
		// For path "user/42" this is the host and port, then SERVER_APP, then "/rest/api/user/42".
		String url = base + AppDelegate.SERVER_APP + "/rest/api/" + path;

		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_JSON);
		List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
		acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
		requestHeaders.setAccept(acceptableMediaTypes);
		requestHeaders.set("Authorization", "Basic " + DordabexUtil.encodeUsernamePassword(mUsernameOrEmail, mPassword));
		// No body is sent, only the JSON content type and the accepted type.
		HttpEntity<String> requestEntity = new HttpEntity<String>("", requestHeaders);

		// A new RestTemplate on every call, using the Apache HttpComponents request factory. The
		// added StringHttpMessageConverter lets the body be read as a String.
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, String.class);

		HttpStatus statusCode = response.getStatusCode();
		String responseText = response.getBody();
		// 4xx and 5xx have already been thrown by RestTemplate's default error handler. This check
		// catches the rest, such as 204, and uses the body as the exception message.
		if (statusCode != HttpStatus.OK) {
			throw new RestClientException(responseText);
		}
		return responseText;
	}
}
