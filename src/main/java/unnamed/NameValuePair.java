/*
 * Mutable pair of a public name string and a public value string.
 */
package unnamed;

final class NameValuePair
{

	public String name;
	public String value;

	public NameValuePair(String name1, String value1)
	{
		name = name1;
		value = value1;
	}
}
