package unnamed;

import java.util.Vector;

/**
 * Only the HMAC-SHA1 signature method is accepted.
 */
public final class OAuthSigner implements TextFormatter {

    private static final Logger LOG = Logger.getLogger(OAuthSigner.class);

    private final String signatureMethod;
    private String consumerKey;
    private String consumerSecret;

    private String token;
    private String tokenSecret;

    /**
     * Constructs a new OAuthSigner with the specified signature method and
     * consumer key.
     *
     * @param signatureMethod The signature method to use. Only HMAC-SHA1 is
     * supported at the moment.
     * @param consumerKey The consumer key / API key
     * @param consumerSecret The consumer secret
     */
    public OAuthSigner(final String consumerKey, final String consumerSecret, final String signatureMethod) {
        // Rejects any method other than exactly "HMAC-SHA1", and a null key or secret, so format
        // never meets them.
        if (!"HMAC-SHA1".equals(signatureMethod)) {
            throw new IllegalArgumentException("Signature method: " + signatureMethod + " is not supported");
        }
        if (consumerKey == null) {
            throw new IllegalArgumentException("consumerKey should not be null");
        }
        if (consumerSecret == null) {
            throw new IllegalArgumentException("consumerSecret should not be null");
        }
        this.signatureMethod = signatureMethod;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Returns a Authorization header value as String based on the
     * {@link HttpRequest} specified
     */
    public final String format(HttpRequest req) {

        // collect all parameters
        OAuthParams oAuth;
        // The token branch needs both values. With either null, the request is signed with the
        // consumer credentials only.
        if (token != null && tokenSecret != null) {
            oAuth = new OAuthParams(signatureMethod, consumerKey, consumerSecret, token, tokenSecret);
        } else {
            oAuth = new OAuthParams(signatureMethod, consumerKey, consumerSecret);
        }
        // The signature is computed first because it is written into the header below.
        oAuth.signature = calculateSignature(req, oAuth);

        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("OAuth ");

        // Add the oAuth parameters
        // oauth_nonce
        stringBuffer.append("oauth_nonce").append("=\"")
                .append(UrlCodec.encode(oAuth.nonce)).append("\", ");

        // oauth_signature_method
        stringBuffer.append("oauth_signature_method").append("=\"")
                .append(UrlCodec.encode(oAuth.id)).append("\", ");

        // oauth_timestamp
        stringBuffer.append("oauth_timestamp").append("=\"")
                .append(oAuth.timestamp).append("\", ");

        // This branch must mirror collectParameters, which adds oauth_token under the same
        // condition. Otherwise the signed set and the sent set differ.
        if (oAuth.url != null) {
            // oauth_consumer_key
            stringBuffer.append("oauth_consumer_key").append("=\"")
                    .append(UrlCodec.encode(oAuth.label)).append("\", ");

            // oauth_token
            stringBuffer.append("oauth_token").append("=\"")
                    .append(UrlCodec.encode(oAuth.url)).append("\", ");
        } else {
            // oauth_consumer_key
            stringBuffer.append("oauth_consumer_key").append("=\"")
                    .append(UrlCodec.encode(oAuth.label)).append("\", ");
        }

        // oauth_signature
        stringBuffer.append("oauth_signature").append("=\"")
                .append(UrlCodec.encode(oAuth.signature)).append("\", ");

        // oauth_version
        stringBuffer.append("oauth_version").append("=\"")
                .append(oAuth.version).append("\"");
        // Parameters are separated by ", ", and the last one has no trailing separator.
        String value = stringBuffer.toString();

        LOG.logInfo("Authorization: " + value);
        return value;
    }

    /**
     * Both values must be non-null for format to include the token. Passing null for either drops
     * it.
     */
    public final void setToken(final String token, final String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * Returns the signature based on the {@link HttpRequest} specified as
     * defined by the OAuth specification
     *
     * @param req the {@link HttpRequest} to calculate the signature on
     * @return a Signature String
     */
    private String calculateSignature(final HttpRequest req, final OAuthParams oAuth ) {
        StringBuffer stringBuffer = new StringBuffer();

        // Append the HTTP METHOD and url
        stringBuffer.append(req.method);
        // The base string is the method, the encoded base URL and the encoded parameter list,
        // joined by "&".
        stringBuffer.append("&");

        // Append the encoded base URL of the request
        stringBuffer.append(UrlCodec.encode(req.getBaseUrl()));
        stringBuffer.append("&");
        KeyValuePair[] pairs = collectParameters(req, oAuth);
        for (int i = 0; i < pairs.length; i++) {
            // Key and value are encoded, then each pair is encoded again as one "key=value"
            // string. The "&" between pairs is encoded too, with none after the last pair.
            stringBuffer.append(UrlCodec.encode(UrlCodec.encode(KeyValuePair.getKey(pairs[i])) + "="
                    + UrlCodec.encode(KeyValuePair.getValue(pairs[i]))));
            if (i < pairs.length - 1) {
                stringBuffer.append(UrlCodec.encode("&"));
            }
        }
        String baseString = stringBuffer.toString();
        LOG.logDebug("Base string: " + baseString);


        String message = baseString;
        // The signing key is constructed by encoding the consumer key secret
        // followed by an ampersand character '&', followed by the encoded
        // token secret
        String key;
        if (oAuth.token != null) {
            // The signing key keeps its trailing "&" even without a token secret.
            key = UrlCodec.encode(oAuth.description) + "&" + UrlCodec.encode(oAuth.token);
        } else {
            key = UrlCodec.encode(oAuth.description) + "&";
        }
        LOG.logInfo("Signing message");
        HmacDigester digester = new HmacDigester(key.getBytes(), message.getBytes());
        String signature = digester.getDigestHex();
        LOG.logInfo("Signature: " + signature);
        return signature;
    }

    /**
     * Combines all parameters from the {@link HttpRequest} and specified OAuth
     * and returns a Array of {@link KeyValuePair} Strings, but oauth_signature
     * will be omitted
     *
     * @param req the request whose parameters are collected
     * @param oAuth the OAuth parameters to add
     * @return an {@link KeyValuePair} array of all parameters expect the
     * oauth_signature parameter
     */
    private static KeyValuePair[] collectParameters(final HttpRequest req, final OAuthParams oAuth) {
        Vector keyValuePairs = new Vector();

        // Get all query parameters
        if (req.getParameters() != null) {
            QueryString queryParameters = req.getParameters();
            Vector parameters = queryParameters.getParams();
            for (int i = 0; i < parameters.size(); i++) {
                NameValue entry = (NameValue) parameters.elementAt(i);
                // Query parameters are held as they stand in the URL, so they are decoded like the body's.
                keyValuePairs.addElement(new KeyValuePair(UrlCodec.decode(entry.name), UrlCodec.decode(entry.value)));
            }
        }

        // Get the parameters of a form-encoded body
        NameValuePair2 contentType = req.findHeader("Content-Type");
        // Body parameters are signed only for exactly this Content-Type and a non-null body. A
        // charset suffix or different letter case skips them.
        if (contentType != null && contentType.value.equals("application/x-www-form-urlencoded")
                && req.getBody() != null) {
            QueryString payloadParameters = QueryString.parse(new String(req.getBody()));
            Vector payloadParams = payloadParameters.getParams();
            for (int i = 0; i < payloadParams.size(); i++) {
                NameValue entry = (NameValue) payloadParams.elementAt(i);
                keyValuePairs.addElement(new KeyValuePair(entry.name, entry.value));
            }

        }

        // Then the oAuth parameters
        // the "oauth_signature" is explicitly omitted
        if (oAuth.url != null) {
            // oauth_signature is left out because the signature is computed over this list.
            keyValuePairs.addElement(new KeyValuePair("oauth_consumer_key", oAuth.label));
            keyValuePairs.addElement(new KeyValuePair("oauth_token", oAuth.url));
        } else {
            keyValuePairs.addElement(new KeyValuePair("oauth_consumer_key", oAuth.label));
        }
        keyValuePairs.addElement(new KeyValuePair("oauth_nonce", oAuth.nonce));
        keyValuePairs.addElement(new KeyValuePair("oauth_timestamp",
                "" + oAuth.timestamp));
        keyValuePairs.addElement(new KeyValuePair("oauth_signature_method",
                "" + oAuth.id));
        keyValuePairs.addElement(new KeyValuePair("oauth_version", "1.0"));

        KeyValuePair[] pairs = new KeyValuePair[keyValuePairs.size()];
        keyValuePairs.copyInto(pairs);

        // Sort by key, then by value
        for (int i = 0; i < pairs.length; i++) {
            // Swaps whenever a later pair compares lower (key first, then value), so after pass
            // i, pairs[i] holds the lowest remaining pair by String.compareTo.
            for (int j = i; j < pairs.length; j++) {
                int cmp = KeyValuePair.getKey(pairs[i]).compareTo(KeyValuePair.getKey(pairs[j]));
                if (cmp > 0 || (cmp == 0
                        && KeyValuePair.getValue(pairs[i]).compareTo(KeyValuePair.getValue(pairs[j])) > 0)) {
                    KeyValuePair tmp = pairs[i];
                    pairs[i] = pairs[j];
                    pairs[j] = tmp;
                }
            }
        }

        return pairs;
    }

    // Sets the log level of the logger for the current class
    static {
        LOG.setLevel(5);
    }
}
