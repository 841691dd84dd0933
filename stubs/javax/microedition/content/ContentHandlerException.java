/*
 * Stand-in for JSR-211 (content handler API), which no served package has.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    private final int errorCode;

    public ContentHandlerException(String reason, int extendedError) {
        super(reason);
        errorCode = extendedError;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
