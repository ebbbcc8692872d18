/*
 * Holds one message as parsed by Gson, with fields matched by name; keys missing from the reply
 * leave false, 0 or null.
 */
package sg.com.dordabex.locum.model;

public class LocumMessage
{
	private int id;
	private int type;
	private boolean readStatus;
	private boolean replyStatus;
	private String authorName;
	private String subject;
	private String text;
	private long receivedTime;
	private long sentTime;

	public int getId() { return id; }
	public int getType() { return type; }
	public boolean isReadStatus() { return readStatus; }
	/**
	 * The only setter, so the read state can be changed on the parsed object without another
	 * download.
	 */
	public void setReadStatus(boolean readStatus) { this.readStatus = readStatus; }
	public boolean isReplyStatus() { return replyStatus; }
	public String getAuthorName() { return authorName; }
	public String getSubject() { return subject; }
	public String getText() { return text; }
	public long getReceivedTime() { return receivedTime; }
	public long getSentTime() { return sentTime; }
}
