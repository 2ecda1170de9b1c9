/*
 * Starts the server with HTTPS and an HTTPS admin listener, giving the keystore password only in
 * encrypted form. A one-time class setup creates a random key file, a self-signed PKCS12 keystore
 * and the encrypted password, and shares them through static fields. Each server gets the key
 * file's path through CRYPTER_KEY_FILE. One test expects a working TLS connection, the other a
 * startup failure when the encrypted text is altered.
 */
package com.huawei.hetu.sqlengine.utils;

import com.huawei.hetu.sqlengine.server.ServerProcess;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.huawei.hetu.sqlengine.server.ServerProcess.CLASS_PATH;
import static com.huawei.hetu.sqlengine.server.ServerProcess.JAVA_BIN;
import static com.huawei.hetu.sqlengine.server.ServerProcess.get;
import static com.huawei.hetu.sqlengine.server.ServerProcess.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TestHetuHttpServerInterceptor
{
    private static final String PASSWORD = "keystore-Secret-1";
    private static File directory;
    private static File keystore;
    private static Map<String, String> environment;
    private static String encrypted;

    @BeforeClass
    public static void setUp()
            throws Exception
    {
        // All generated files live here, and tearDown empties and removes this directory.
        directory = Files.createTempDirectory("keystore-test").toFile();
        File key = new File(directory, "crypter.key");
        byte[] keyBytes = new byte[32];
        new SecureRandom().nextBytes(keyBytes);
        Files.write(key.toPath(), keyBytes);
        // The encrypting command and each server get the same environment, so both read the same
        // 32 random bytes.
        environment = Map.of("CRYPTER_KEY_FILE", key.getPath());
        keystore = new File(directory, "server.p12");
        run(Map.of(), JAVA_BIN + "/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD);
        // The command's trimmed output becomes the encrypted password given to the servers.
        encrypted = run(environment, JAVA_BIN + "/java", "-cp", CLASS_PATH, "com.huawei.hadoop.security.crypter.CrypterUtil", PASSWORD);
    }

    @AfterClass
    public static void tearDown()
    {
        for (File file : directory.listFiles()) {
            file.delete();
        }
        directory.delete();
    }

    @Test(timeout = 120_000)
    public void testHttpsStartsWithEncryptedPassword()
            throws Exception
    {
        try (ServerProcess server = new ServerProcess(https(encrypted), environment)) {
            assertTrue(server.output(), server.isStarted());
            URI uri = server.listener("https");
            assertTrue(uri.toString(), uri.getPort() >= 18080 && uri.getPort() <= 18083);
            // The admin listener shares the port range and must use HTTPS too.
            assertEquals("https", server.listener("admin").getScheme());

            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trusting the certificate in the generated keystore lets the client accept the
            // self-signed server.
            trust.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()));
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            assertEquals(200, get(HttpClient.newBuilder().sslContext(tls).build(), uri.resolve("/v1/echo"), null).statusCode());
        }
    }

    @Test(timeout = 120_000)
    public void testGarbledPasswordFailsStartup()
            throws Exception
    {
        int at = encrypted.length() - 5;
        // Replaces the character five from the end with 'B' if it is 'A' and with 'A' otherwise,
        // so the text always changes; e.g. "xyzQWERT" with at = 3 becomes "xyzAWERT".
        String garbled = encrypted.substring(0, at) + (encrypted.charAt(at) == 'A' ? 'B' : 'A') + encrypted.substring(at + 1);
        try (ServerProcess server = new ServerProcess(https(garbled), environment)) {
            String output = server.assertStartFailed();
            assertTrue(output, output.contains("HetuCrypterException: Invalid keystore password"));
        }
    }

    private static Map<String, String> https(String password)
    {
        // With HTTP off, HTTPS is the only data listener; the keystore key carries whatever
        // password text the test passes in.
        return Map.of(
                "http-server.http.enabled", "false",
                "http-server.https.enabled", "true",
                "http-server.https.port", "0",
                "http-server.https.min-port", "18080",
                "http-server.https.max-port", "18083",
                "http-server.admin.enabled", "true",
                "http-server.admin.min-port", "18080",
                "http-server.admin.max-port", "18083",
                "http-server.https.keystore.path", keystore.getPath(),
                "http-server.https.keystore.key", password);
    }
}
