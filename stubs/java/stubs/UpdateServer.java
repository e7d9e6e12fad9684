/*
 * Starts serving the folder's files over TLS as soon as it is constructed, loading its server key
 * from the PKCS12 store the trust-store properties name, with that same password; stop(0) halts
 * without waiting for open exchanges.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server, https://update-server.example: an HTTPS server of static files
 * on 127.0.0.1, port 443, that serves whatever a folder holds (latest.json, the APK) and answers 404
 * for anything else. Its key and its certificate for update-server.example are the ones that the
 * build makes and that the JVM is told to trust (javax.net.ssl.trustStore and its password); a hosts
 * file given as jdk.net.hosts.file points the name at 127.0.0.1. The app's URLs stay as they are.
 */
public final class UpdateServer {
    private final HttpsServer server;

    public UpdateServer(Path folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Path root = folder.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
