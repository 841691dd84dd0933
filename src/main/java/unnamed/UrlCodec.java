package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

/**
 * URL helpers for query strings: splitting, percent-decoding and OAuth nonces.
 */
final class UrlCodec {
    private static final Random random = new Random(System.currentTimeMillis());

    private UrlCodec() {
    }

    /**
     * Splits text at every separator. Empty pieces are kept, so "a=" gives "a" and "".
     */
    public static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Decodes "+" as a space and "%xx" as a byte; the bytes are read as UTF-8.
     *
     * @throws IllegalArgumentException if a "%" is not followed by two hex digits
     */
    public static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%') {
                if (i + 2 >= text.length()) {
                    throw new IllegalArgumentException("Incomplete escape in " + text);
                }
                int high = Character.digit(text.charAt(i + 1), 16);
                int low = Character.digit(text.charAt(i + 2), 16);
                if (high == -1 || low == -1) {
                    throw new IllegalArgumentException("Bad escape in " + text);
                }
                bytes.write((high << 4) | low);
                i += 2;
            } else {
                try {
                    byte[] b = String.valueOf(c).getBytes("UTF-8");
                    bytes.write(b, 0, b.length);
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }
        try {
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * A random string of 32 hex digits, new for every request.
     */
    public static String generateNonce() {
        StringBuffer nonce = new StringBuffer(32);
        for (int i = 0; i < 32; i++) {
            nonce.append(Integer.toHexString(random.nextInt(16)));
        }
        return nonce.toString();
    }
}
