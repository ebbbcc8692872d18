/*
 * Holds one speciality name, parsed by Gson.
 */
package sg.com.dordabex.locum.model;

public class LocumSpeciality
{
	private String name;

	public String getName() { return name; }
}
