/*
 * Holds one response's status code, byte payload, an ordered list of name/value entries, and date,
 * expiration, last-modified, length, encoding and type fields. Setters are package-private and
 * getters public, so only classes in this package fill it in and others read it. Entries stay in
 * insertion order, and lookups compare names exactly and case-sensitively.
 */
package unnamed;

import java.util.Vector;

public class HttpResponse
{

	private int status;
	private byte payload[];
	/**
	 * NameValuePair2 objects in the order addEntry received them; duplicate names are all kept.
	 */
	private Vector entries;
	private long date;
	private long expiration;
	private long lastModified;
	private long length;
	private String encoding;
	private String type;

	HttpResponse()
	{
		entries = new Vector();
	}

	final void addEntry(String name, String value)
	{
		entries.addElement(new NameValuePair2(name, value));
	}

	/**
	 * Returns the first entry whose name equals findname, so with duplicates the earliest added
	 * wins; null when none matches.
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

	public final NameValuePair2[] getEntries()
	{
		// A fresh array is filled on each call, so changing it leaves the entry list untouched,
		// though the pair objects themselves are shared.
		NameValuePair2 out[] = new NameValuePair2[entries.size()];
		entries.copyInto(out);
		return out;
	}

	/**
	 * Scans from index 0 whatever the index argument is; that argument is returned only when no
	 * name matches.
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

	final void setExpiration(long value)
	{
		expiration = value;
	}

	final void setDate(long value)
	{
		date = value;
	}

	final void setLastModified(long value)
	{
		lastModified = value;
	}

	final void setLength(long value)
	{
		length = value;
	}

	final void setEncoding(String value)
	{
		encoding = value;
	}

	final void setType(String value)
	{
		type = value;
	}

	final void setPayload(byte value[])
	{
		payload = value;
	}

	final void setStatus(int value)
	{
		status = value;
	}

	public final long getExpiration()
	{
		return expiration;
	}

	public final long getDate()
	{
		return date;
	}

	public final long getLastModified()
	{
		return lastModified;
	}

	public final long getLength()
	{
		return length;
	}

	public final String getEncoding()
	{
		return encoding;
	}

	public final String getType()
	{
		return type;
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
