/*
 * Holds the per-request values used for OAuth signing and a descriptive id, label and description.
 * Each new instance gets its own timestamp, nonce and version "1.0".
 */
package unnamed;

/**
 * A container for OAuth parameters of an application.
 */
final class OAuthParams {

    public String url;

    public long timestamp;

    public String nonce;

    public String signature;

    public String version;

    public String token;

    public String id;

    public String label;

    public String description;

    public OAuthParams(String id, String label, String description) {
        // url and token start null and can be set later through the public fields.
        this(id, label, description, null, null);
    }

    public OAuthParams(String id, String label, String description, String url,
            String token) {
        // Integer division keeps whole seconds, for example 1700000000999 ms becomes 1700000000.
        timestamp = System.currentTimeMillis() / 1000;
        nonce = UrlCodec.generateNonce();
        version = "1.0";
        this.id = id;
        this.label = label;
        this.description = description;
        this.url = url;
        this.token = token;
    }
}
