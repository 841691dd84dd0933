/*
 * Stand-in for JSR-211 (content handler API), which no served package has.
 */
package javax.microedition.content;

public interface ContentHandlerServer {
    Invocation getRequest(boolean wait);

    void setListener(RequestListener listener);
}
