package unnamed;

/**
 * Implementations turn a finished HttpRequest into the text shown to the user.
 */
public interface TextFormatter {
	/**
	 * Format an HTTP response into display text
	 * 
	 * @param req - Http response parser
	 * @return - The formatted response
	 */
	public abstract String format(HttpRequest req);
}
