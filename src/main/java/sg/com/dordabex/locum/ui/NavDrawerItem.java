/*
 * Holds one drawer entry's tag, title and icon resource, fixed at construction and only read
 * afterwards.
 */
package sg.com.dordabex.locum.ui;

/**
 * One entry of a navigation drawer: a tag telling what it opens, its title and its icon.
 */
public class NavDrawerItem {
	private int tag;
	private String title;
	private int icon;

	public NavDrawerItem(int tag, String title, int icon) {
		this.tag = tag;
		this.title = title;
		this.icon = icon;
	}

	public int getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
