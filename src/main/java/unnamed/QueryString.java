package unnamed;

import java.util.Vector;

/**
 * Ordered name=value pairs joined with '&'. toString appends names and values as stored, while
 * parse decodes them. Example: add("a","1") and add("b","2") give "a=1&b=2".
 */
public class QueryString {
    private static final Logger log;

    static {
        log = Logger.getLogger(QueryString.class);
        log.setLevel(7);
    }

    /**
     * Query parameters as name-value pairs.
     */
    private Vector params;

    /**
     * Constructs a new instance.
     */
    public QueryString() {
        params = new Vector();
    }

    /**
     * Adds query parameter.
     *
     * @param paramName  parameter name
     * @param paramValue parameter value
     */
    public final void add(final String paramName, final String paramValue) {
        // Order is kept and duplicate names are not merged.
        params.addElement(new NameValue(paramName, paramValue));
    }

    /**
     * Convert query string to String formatted for a HTTP GET/POST.
     *
     * @return String containing all the parameters to be sent into the request, formatted for a HTTP GET/POST.
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        int nParams = params.size();
        for (int i = 0; i < nParams; i++) {
            final NameValue nameValue = (NameValue) params.elementAt(i);
            buf.append(nameValue.name);
            buf.append("=");
            buf.append(nameValue.value);
            // No trailing '&'. An empty list gives "".
            if (i < nParams - 1) {
                buf.append("&");
            }
        }
        return buf.toString();
    }

    /**
     * Returns the live vector, so changes to it show in toString.
     */
    public final Vector getParams() {
        return params;
    }

    /**
     * Parses query string and creates a query string instance based on it.
     *
     * @param queryString Query string to parse
     * @return New query string instance with query parameters parsed from given query string.
     */
    public static QueryString parse(String queryString) {
        final QueryString queryString2 = new QueryString();
        final String[] split = UrlCodec.split(queryString, '&');
        for (int i = 0; i < split.length; ++i) {
            final String[] split2 = UrlCodec.split(split[i], '=');
            final String name;
            final String decode;
            // A decode failure is logged with the whole input and rethrown to the caller.
            try {
                name = UrlCodec.decode(split2[0]);
                decode = split2.length > 1 ? UrlCodec.decode(split2[1]) : "";
            } catch (IllegalArgumentException ex) {
                QueryString.log.logError("Failed to parse query string: " + queryString);
                throw ex;
            }
            queryString2.add(name, decode);
        }
        return queryString2;
    }
}
