/*
 * Stand-in for JSR-211 (content handler API), which no served package has.
 * One handler server per class name; invoke hands the invocation to the server registered
 * under the invocation's ID (or the only one), which queues it and tells its listener. With the
 * system property standin.share set to a file URL, the first server starts with that invocation
 * queued, as when the phone starts the MIDlet to share a file.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {
    private static final Hashtable servers = new Hashtable();
    private static final Registry INSTANCE = new Registry();

    public static Registry getRegistry(String classname) {
        return INSTANCE;
    }

    public static synchronized ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        Server server = (Server) servers.get(classname);
        if (server == null) {
            server = new Server();
            servers.put(classname, server);
            // -Dstandin.share=URL: the phone started the MIDlet to open that file
            String shared = System.getProperty("standin.share");
            if (shared != null) {
                server.requests.addElement(new Invocation(shared));
            }
        }
        return server;
    }

    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        Server server = invocation.getID() != null ? (Server) servers.get(invocation.getID()) : null;
        if (server == null && servers.size() == 1) {
            server = (Server) servers.elements().nextElement();
        }
        if (server == null) {
            throw new ContentHandlerException("no handler", 1);
        }
        server.deliver(invocation);
        return false;
    }

    private static class Server implements ContentHandlerServer {
        private final Vector requests = new Vector();
        private RequestListener listener;

        synchronized void deliver(Invocation invocation) {
            requests.addElement(invocation);
            notifyAll();
            if (listener != null) {
                listener.invocationRequestNotify(this);
            }
        }

        public synchronized Invocation getRequest(boolean wait) {
            while (wait && requests.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (requests.isEmpty()) {
                return null;
            }
            Invocation invocation = (Invocation) requests.elementAt(0);
            requests.removeElementAt(0);
            return invocation;
        }

        public void setListener(RequestListener listener) {
            this.listener = listener;
            if (listener != null && !requests.isEmpty()) {
                listener.invocationRequestNotify(this);
            }
        }
    }
}
