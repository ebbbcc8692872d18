/*
 * Holds one clinic as parsed by Gson from the server's JSON. Gson fills fields of the same name by
 * reflection, and keys that are absent leave 0 or null.
 */
package sg.com.dordabex.locum.model;

public class LocumClinic
{
	private int id;
	private int registrar;
	private String clinicname;
	private String contactName;
	private String phoneNumber;
	private String addressStreet;
	private String addressCity;
	private String addressState;
	private String addressCountry;
	private String addressCode;
	private String addressZone;

	public int getId() { return id; }
	public int getRegistrar() { return registrar; }
	/**
	 * May be null; the clinic name suggestions skip clinics without a name.
	 */
	public String getClinicname() { return clinicname; }
	public String getContactName() { return contactName; }
	public String getPhoneNumber() { return phoneNumber; }
	public String getAddressStreet() { return addressStreet; }
	public String getAddressCity() { return addressCity; }
	public String getAddressState() { return addressState; }
	public String getAddressCountry() { return addressCountry; }
	public String getAddressCode() { return addressCode; }
	public String getAddressZone() { return addressZone; }
}
