/*
 * Holds a name paired with a value; only the value can change.
 */
package unnamed;

public final class NameValuePair2 {

    public final String name;
    public String value;

    public NameValuePair2(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
