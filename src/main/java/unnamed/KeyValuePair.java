/*
 * Pairs a key with a value; toString renders key=value and prints null for a missing part, and the
 * static getters read a given pair's fields.
 */
package unnamed;

final class KeyValuePair {
    private String key;
    private String value;

    public KeyValuePair(String key2, String value2) {
        this.key = key2;
        this.value = value2;
    }

    public final String toString() {
        return new StringBuffer().append(this.key).append("=").append(this.value).toString();
    }

    static String getKey(KeyValuePair kv) {
        return kv.key;
    }

    static String getValue(KeyValuePair kv) {
        return kv.value;
    }
}
