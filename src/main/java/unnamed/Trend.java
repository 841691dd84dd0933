package unnamed;

/**
 * Plain holder for a name and query pair of strings.
 */
public final class Trend {
	public String name;
	public String query;
}
