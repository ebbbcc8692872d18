/*
 * Holds one job as Gson parses it from server JSON, matching fields by name. Times are longs and
 * references are ints, and keys missing from the reply leave 0 or null. There are only getters, so
 * a job read from the server is not changed here.
 */
package sg.com.dordabex.locum.model;

public class LocumJob
{
	private int id;
	private long startTime;
	private long endTime;
	private long postDate;
	private int duration;
	private int payPerHour;
	private String contactName;
	private String contactPhone;
	private String description;
	private int flag;
	private int clinic;
	private int poster;
	private int booker;
	private String bookerName;
	private String clinicName;
	private String clinicZone;

	public int getId() { return id; }
	public long getStartTime() { return startTime; }
	public long getEndTime() { return endTime; }
	public long getPostDate() { return postDate; }
	public int getDuration() { return duration; }
	public int getPayPerHour() { return payPerHour; }
	public String getContactName() { return contactName; }
	public String getContactPhone() { return contactPhone; }
	public String getDescription() { return description; }
	public int getFlag() { return flag; }
	public int getClinic() { return clinic; }
	public int getPoster() { return poster; }
	public int getBooker() { return booker; }
	public String getBookerName() { return bookerName; }
	public String getClinicName() { return clinicName; }
	public String getClinicZone() { return clinicZone; }
}
