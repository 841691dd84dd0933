package unnamed;

import java.util.Vector;

/**
 * Response record. Its setters are package-private, so only this package fills it in, while other
 * code only reads it.
 */
public class HttpResponse
{

	private int status;
	private byte payload[];
	private Vector entries;
	private long sentAt;
	private long receivedAt;
	private long size;
	private long totalTime;
	private String contentType;
	private String charset;

	HttpResponse()
	{
		entries = new Vector();
	}

	final void addEntry(String name, String value)
	{
		entries.addElement(new NameValuePair2(name, value));
	}

	/**
	 * Names must match exactly, including case. Returns the first matching header, or null if
	 * there is none.
	 */
	public final NameValuePair2 findEntry(String findname)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			NameValuePair2 header = (NameValuePair2)entries.elementAt(i);
			if (header.name.equals(findname))
				return header;
		}

		return null;
	}

	/**
	 * The array is new on every call, so later addEntry calls do not change it. The header objects
	 * themselves are shared.
	 */
	public final NameValuePair2[] getEntries()
	{
		NameValuePair2 out[] = new NameValuePair2[entries.size()];
		entries.copyInto(out);
		return out;
	}

	/**
	 * Returns the position of the first header with this name. The second argument is returned
	 * only when nothing matches; it is not a start position.
	 */
	public final int indexOf(String findname, int index)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			NameValuePair2 header = (NameValuePair2)entries.elementAt(i);
			if (header.name.equals(findname))
				return i;
		}

		return index;
	}

	final void setReceivedAt(long value)
	{
		receivedAt = value;
	}

	final void setSentAt(long value)
	{
		sentAt = value;
	}

	final void setSize(long value)
	{
		size = value;
	}

	final void setTotalTime(long value)
	{
		totalTime = value;
	}

	final void setContentType(String value)
	{
		contentType = value;
	}

	final void setCharset(String value)
	{
		charset = value;
	}

	final void setPayload(byte value[])
	{
		payload = value;
	}

	final void setStatus(int value)
	{
		status = value;
	}

	public final long getReceivedAt()
	{
		return receivedAt;
	}

	public final long getSentAt()
	{
		return sentAt;
	}

	public final long getSize()
	{
		return size;
	}

	public final long getTotalTime()
	{
		return totalTime;
	}

	public final String getContentType()
	{
		return contentType;
	}

	public final String getCharset()
	{
		return charset;
	}

	public final byte[] getPayload()
	{
		return payload;
	}

	public final int getStatus()
	{
		return status;
	}

	static
	{
		Logger.getLogger(HttpResponse.class);
	}
}
