/*
 * Stand-in for the web services the program calls (twitter.com, api.twitter.com,
 * search.twitter.com, twitpic.com, im.twitvid.com, the JAD's UpdatePath and dataURL hosts and the
 * cell-location service), which can't be had here. An HTTP proxy on 127.0.0.1: it takes
 * absolute-form requests ("GET http://host/path", from the JVM's http.proxyHost and from the
 * program's own socket path via the JAD's Operator-Proxy-Address/Port) and "CONNECT host:443",
 * where it ends TLS with its own certificate (Certs) and reads the requests inside. It answers
 * every request itself from the data in Store; it never connects out.
 *
 * Tests: new StandIn().start(0), then useAsProxy() and store(); stop() at the end.
 * run.sh: java standin.StandIn PORT [DIR] runs it until the process is ended.
 */
package standin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandIn {
    private final Store store;
    private final File dir;
    private final TwitterApi twitter;
    private final SearchApi search;
    private final MediaApi media;
    private final OperatorApi operator;
    private ServerSocket server;
    private boolean log;
    private SSLContext tls;

    /** Data from stubs/standin/data.txt (or -Dstandin.data); certificate files in target/standin. */
    public StandIn() throws IOException {
        this(new File(System.getProperty("standin.data", "stubs/standin/data.txt")),
                new File(System.getProperty("standin.dir", "target/standin")));
    }

    public StandIn(File data, File dir) throws IOException {
        this.store = Store.load(data);
        this.dir = dir;
        this.twitter = new TwitterApi(store);
        this.search = new SearchApi(store);
        this.media = new MediaApi(store);
        this.operator = new OperatorApi(store);
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        tls = Certs.context(dir);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public Store store() {
        return store;
    }

    /** The trust store (PKCS12, password "changeit") holding the service's certificate. */
    public File trustStore() {
        return new File(dir, "truststore.p12");
    }

    /**
     * Points this JVM's http and https connections at the service: the proxy and trust store
     * system properties, and HttpsURLConnection's default socket factory (for a JVM whose TLS
     * defaults were already set up).
     */
    public void useAsProxy() throws IOException {
        String port = Integer.toString(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", Certs.PASSWORD);
        HttpsURLConnection.setDefaultSSLSocketFactory(Certs.trusting(trustStore()).getSocketFactory());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "standin-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        Socket conn = s;
        try {
            s.setSoTimeout(120000);
            // unbuffered, so no byte of a TLS handshake after CONNECT is read ahead
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Request r = Request.read(in, out, null);
            if (r != null && r.method.equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, r.host, s.getPort(), true);
                ssl.setUseClientMode(false);
                conn = ssl;
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                r = Request.read(in, out, r.host);
            }
            if (r != null) {
                Reply reply = handle(r);
                if (reply != null) {
                    reply.write(new BufferedOutputStream(out));
                }
                if (log) {
                    System.out.println("standin: " + r.method + " " + r.host + r.path + " -> "
                            + (reply == null ? "(cut short)" : Integer.toString(reply.status)));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                conn.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private Reply handle(Request r) {
        String h = r.host;
        if (h.endsWith("twitpic.com") || h.endsWith("twitvid.com")) {
            return media.handle(r);
        }
        if (h.equals("search.twitter.com")) {
            return search.handle(r);
        }
        if (h.equals("twitter.com") || h.equals("api.twitter.com")) {
            return twitter.handle(r);
        }
        if (h.endsWith(".vendor.example")) {
            return operator.handle(r);
        }
        return Reply.text(404, "text/plain", "unknown host " + h);
    }

    public static void main(String[] args) throws IOException {
        StandIn s = new StandIn(new File(System.getProperty("standin.data", "stubs/standin/data.txt")),
                new File(args.length > 1 ? args[1] : "target/standin"));
        s.log = true;
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("standin: listening on 127.0.0.1:" + port + ", trust store "
                + s.trustStore().getAbsolutePath());
        Store.User first = s.store().getUsers().get(0);
        System.out.println("standin: " + s.store().getUsers().size() + " accounts (stubs/standin/data.txt), "
                + "sign in as " + first.screenName + " / " + first.password);
        System.out.flush();
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
