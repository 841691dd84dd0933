package unnamed;

/**
 * Plain holder for a key and value pair of strings.
 */
public final class KeyValue2 {
	public String key;
	public String value;
}
