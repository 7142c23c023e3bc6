/*
 * Runs the local HTTPS and HTTP server the tests talk to, one process per JVM, and exposes its
 * host strings and a small control API. start launches the Python script, reads both ports from
 * its first output line and installs its certificate as the default TLS trust. It then publishes
 * the ports and data directory in a system property for reuse. setConfig and state go through
 * call, which uses plain HTTP on the second port and so does not depend on the certificate. stop
 * undoes start only in the instance that owns the process.
 */
package net.talraren.homeangel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Starts stubs/server/server.py (the stand-in for the app's server and the datasync server) once
 * per JVM and makes the JVM trust its certificate. The ports and data dir are kept in the system
 * property "homeangel.standin", so test class loaders other than the first reuse the same server.
 */
public class ServerStandIn {
    /**
     * Value format is "<https port>;<http port>;<data dir>"; reading it splits with a limit of 3
     * so a data path containing ';' stays whole.
     */
    private static final String PROP = "homeangel.standin";
    /**
     * Per class loader cache; once set, start returns it without reading the property.
     */
    private static ServerStandIn instance;

    public final int httpsPort;
    public final int httpPort;
    public final File data;
    /**
     * Set only on the instance that launched the process, which lets stop tell the owner from a
     * reuser.
     */
    private Process process;

    private ServerStandIn(int httpsPort, int httpPort, File data) {
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
        this.data = data;
    }

    /**
     * Synchronized on the class so concurrent callers in one loader cannot launch two servers.
     */
    public static synchronized ServerStandIn start() {
        if (instance != null) return instance;
        try {
            String shared = System.getProperty(PROP);
            if (shared != null) {
                String[] p = shared.split(";", 3);
                instance = new ServerStandIn(Integer.parseInt(p[0]), Integer.parseInt(p[1]), new File(p[2]));
                return instance;
            }
            File project = new File(System.getProperty("user.dir"));
            // The pid and millisecond stamp give each run its own directory under target, which
            // holds server.log and cert.pem.
            File data = new File(project, "target/server-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis());
            data.mkdirs();
            // stderr goes to server.log so a failed start can be looked up there; stdout is read
            // below for the ready line.
            ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server/server.py", "--data", data.getPath(), "--watch-stdin")
                    .directory(project)
                    .redirectError(new File(data, "server.log"));
            Process process = pb.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Blocks until the server prints its first line; end of stream gives null, which
            // counts as a failed start.
            String line = out.readLine(); // "READY https=<port> http=<port>"
            if (line == null || !line.startsWith("READY ")) {
                process.destroy();
                throw new IllegalStateException("server stand-in did not start; see " + new File(data, "server.log"));
            }
            // Splitting on space or '=' turns "READY https=8443 http=8080" into READY, https,
            // 8443, http, 8080, so indices 2 and 4 are the two ports.
            String[] f = line.split("[ =]");
            instance = new ServerStandIn(Integer.parseInt(f[2]), Integer.parseInt(f[4]), data);
            instance.process = process;
            // Destroys the process when the JVM exits, even if stop is never called.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            trust(new File(data, "cert.pem"));
            // Published only after trust has succeeded, so a loader that finds the property gets a
            // server that is already up.
            System.setProperty(PROP, instance.httpsPort + ";" + instance.httpPort + ";" + data.getPath());
            return instance;
        } catch (Exception e) {
            // Wraps every checked failure so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Makes the stand-in's certificate the JVM's trust for SSLContext and HttpsURLConnection. */
    private static void trust(File certFile) throws Exception {
        Certificate cert;
        try (InputStream in = new FileInputStream(certFile)) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // Loading with null gives an empty store, so the new default context trusts only this one
        // certificate.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("standin", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        // Both defaults are set because SSLContext.getDefault and HttpsURLConnection's default
        // socket factory are separate settings.
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** The app's "server_host" setting: localhost:<https port>. */
    public String host() {
        return "localhost:" + httpsPort;
    }

    /** eclipse.DataSync's host (plain http): localhost:<http port>. */
    public String httpHost() {
        return "localhost:" + httpPort;
    }

    /** Everything the stand-in received and holds (see stubs/server/README.md). */
    public String stateText() {
        return call("GET", "/_standin/state", null);
    }

    public JSONObject state() {
        try {
            return new JSONObject(stateText());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets one key of config.json. A String is sent as a JSON string, a Number or Boolean as is,
     *  anything else by its toString(), which must be JSON (e.g. a JSONObject). */
    public void setConfig(String key, Object value) {
        // A String is quoted, for example 2 becomes "2"; null becomes the JSON literal null, and
        // the key is always quoted.
        String v = value instanceof String ? quote((String) value)
                : value == null ? "null" : value.toString();
        call("POST", "/_standin/config", "{" + quote(key) + ":" + v + "}");
    }

    /** Stops the server if this class loader started it. */
    public synchronized void stop() {
        // Only the owner kills the process and clears the property, so the next start in any
        // loader launches a new server.
        if (process != null) {
            process.destroy();
            process = null;
            System.clearProperty(PROP);
        }
        // Uses the same class lock as start, and the identity check leaves a newer instance in
        // place.
        synchronized (ServerStandIn.class) {
            if (instance == this) instance = null;
        }
    }

    private String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For codes of 400 and above the error stream is read, which may be null; the body is
            // kept for the exception message.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                if (in != null) in.transferTo(b);
                String text = b.toString(StandardCharsets.UTF_8);
                // Any code but 200, including other 2xx and 3xx codes, becomes an exception
                // carrying the body.
                if (code != 200) throw new IllegalStateException(method + " " + path + ": " + code + " " + text);
                return text;
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
