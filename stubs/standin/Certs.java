/*
 * Stand-in service: the TLS certificate for the https hosts the program names. keytool (run as
 * a process) makes one self-signed key for all of them (SAN list) in dir/standin.p12 and puts its
 * certificate in dir/truststore.p12, which the emulator's JVM gets as javax.net.ssl.trustStore.
 * Both are made again when the host list changes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Certs {
    /** Every host the program or the JAD names. */
    static final String[] HOSTS = { "twitter.com", "api.twitter.com", "search.twitter.com", "twitpic.com",
            "im.twitvid.com", "twitvid.com", "cell.vendor.example", "update.vendor.example", "data.vendor.example" };
    static final String PASSWORD = "changeit";

    static SSLContext context(File dir) throws IOException {
        File keys = new File(dir, "standin.p12");
        File trust = new File(dir, "truststore.p12");
        File hosts = new File(dir, "hosts.txt");
        String list = String.join(",", HOSTS);
        if (!keys.isFile() || !trust.isFile() || !hosts.isFile()
                || !new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8).equals(list)) {
            dir.mkdirs();
            keys.delete();
            trust.delete();
            File cert = new File(dir, "standin.crt");
            cert.delete();
            StringBuilder san = new StringBuilder("SAN=");
            for (int i = 0; i < HOSTS.length; i++) {
                san.append(i == 0 ? "" : ",").append("dns:").append(HOSTS[i]);
            }
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(), "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore",
                    trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.write(hosts.toPath(), list.getBytes(StandardCharsets.UTF_8));
        }
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keys), PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up failed", e);
        }
    }

    /** A TLS context that trusts the certificates in the given trust store. */
    static SSLContext trusting(File trustStore) throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(trustStore));
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS set-up failed", e);
        }
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = p.getInputStream().read(chunk)) > 0;) {
            output.write(chunk, 0, n);
        }
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.toString("UTF-8"));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
