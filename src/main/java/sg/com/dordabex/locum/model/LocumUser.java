/*
 * Holds a user as Gson parses it for whoami, getUser and EditProfile's "data" extra. EditProfile
 * fills its fields from the fullname and phoneNumber values.
 */
package sg.com.dordabex.locum.model;

public class LocumUser
{
	private int id;
	private String username;
	private String fullname;
	private String phoneNumber;
	private String email;
	private String mcr;
	private int[] groups;

	public int getId() { return id; }
	public String getUsername() { return username; }
	public String getFullname() { return fullname; }
	public String getPhoneNumber() { return phoneNumber; }
	public String getEmail() { return email; }
	public String getMcr() { return mcr; }
	public int[] getGroups() { return groups; }
}
