/*
 * Computes an HMAC over a byte message with a caller-supplied key and returns it Base64-encoded.
 * getDigestHex runs computeDigest, which feeds the whole message through an HmacEngine built on
 * DigestAlgorithm and logs the message and the digest as hex. Key and message are fixed at
 * construction, so each call recomputes the same digest.
 */
package unnamed;

public class HmacDigester {

    private static final Logger log = Logger.getLogger(HmacDigester.class);
    private byte[] key;
    private byte[] message;

    static {
        // Level 5 is ERROR|WARN (1|4), so the INFO lines in computeDigest print only if
        // Logger.setGlobalLevelOverride later enables INFO.
        log.setLevel(5);
    }

    public HmacDigester(byte[] key, byte[] value) {
        this.key = key;
        this.message = value;
    }

    /**
     * Compute the HMAC.
     */
    private byte[] computeDigest() {
        try {
            HmacEngine hmacEngine = new HmacEngine(new DigestAlgorithm());
            
           
            hmacEngine.init(new KeyParameter(key));
            hmacEngine.update(message, 0, message.length);

            byte[] hmac = new byte[hmacEngine.getMacSize()];
            hmacEngine.doFinal(hmac, 0);

            log.logInfo("message: " + toHex(message));
            log.logInfo("digest: " + toHex(hmac));
            return hmac;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception from the engine is printed and ends here, so callers get null instead of a
        // digest.
        return null;
    }

    /**
     *
     * @return String the compute digest in Base64.
     */
    public final String getDigestHex() {
        String digest = Base64Encoder.encode(computeDigest());

        return digest;
    }

    private static String toHex(byte[] bytes) {
        StringBuffer tmpBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Each byte is masked to an unsigned value 0..255 before encoding, and the first
            // character of each encoded result is dropped.
            String hex = UrlCodec.encodeChar((char) (bytes[i] & 0xff));
            tmpBuf.append(hex.substring(1));
        }
        return tmpBuf.toString();
    }
}
