/*
 * Stand-in for JSR-211 (content handler API), which no served package has.
 */
package javax.microedition.content;

public class Invocation {
    private String url;
    private String id;
    private String action;
    private byte[] data;
    private boolean responseRequired;

    public Invocation() {
    }

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /**
     * Unlike JSR-211's Invocation, action and data here are set but never read back.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setResponseRequired(boolean responseRequired) {
        this.responseRequired = responseRequired;
    }
}
