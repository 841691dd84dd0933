/*
 * Stand-in for JSR-211 (content handler API), which no served package has.
 */
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer handler);
}
