/*
 * Covers the TLS path. A device without a certificate is refused, "certificate" then stores one
 * under Commands.cerStorage, and later requests go to the https URL, also from a freshly started
 * Commands. The second test decodes an issued certificate with deccert and runs RemoteTestClient
 * with the saved key. Certificates left by earlier runs are deleted first, because they were
 * issued for an earlier key.
 */
package test.bje.cp.mobiletool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PanelStandIn;

public class SecuredConnectionTest {

    private static PanelStandIn panel;

    @BeforeClass
    public static void startPanel() throws Exception {
        System.setProperty("cp.mobiletool.json.debug", "true");
        System.setProperty("cp.mobiletool.http.debug", "true");
        panel = new PanelStandIn(0, 0);
        // certificates of an earlier run belong to an earlier key
        new File(Commands.cerStorage, "device-s.cer").delete();
        new File(Commands.cerStorage, "device-r.cer").delete();
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop();
    }

    /** Starts the tool anew and connects with security on, as a user types it. */
    private static Commands connect(String deviceId) throws Exception {
        // the connection sets the default socket factory of the JVM: start from the plain one
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        Commands commands = Shell.start();
        Shell.type(commands, "connect -id " + deviceId + " -h localhost -pp " + panel.plainPort() + " -ps " + panel.securedPort());
        return commands;
    }

    @Test
    public void certificateThenRequestsGoOverHttpsAlsoAfterANewStart() throws Exception {
        Commands commands = connect("device-s");
        String refused = Shell.type(commands, "all");
        // The secured port demands a client certificate, so before one is issued the handshake
        // fails and no configuration is printed.
        assertTrue(refused, refused.contains("Error executing command") && !refused.contains("light.kitchen"));

        // The pin word is optional here: the second test gets its certificate without one.
        Shell.type(commands, "certificate 1234");
        assertTrue(new File(Commands.cerStorage, "device-s.cer").exists());
        String secured = "https://localhost:" + panel.securedPort() + "/remote/json-rpc";
        String all = Shell.type(commands, "all");
        assertTrue(all, all.contains(secured) && all.contains("light.kitchen"));

        // A new Commands finds the stored certificate for the same device id, so it goes over
        // https without asking for another.
        String again = Shell.type(connect("device-s"), "getGA");
        assertTrue(again, again.contains(secured) && again.contains("1/1/2"));
    }

    @Test
    public void issuedCertificateDecodesAndServesRemoteTestClient() throws Exception {
        Shell.type(connect("device-r"), "certificate");
        List<String> pem = Files.readAllLines(new File(Commands.cerStorage, "device-r.cer").toPath());
        File base64 = new File("device-r.txt");
        // Drops the PEM header and footer lines and joins the base64 body into one line, the form
        // that deccert reads.
        Files.write(base64.toPath(), String.join("", pem.subList(1, pem.size() - 1)).getBytes());
        File saved = new File("device-r.cer");
        // Deleted first, so that exists() below proves that "save" wrote the file into the working
        // directory.
        saved.delete();

        String decoded = Shell.type(Shell.start(), "deccert device-r.txt save");
        assertTrue(decoded, decoded.contains("DeviceID:\r\ndevice-r") && saved.exists());
        assertFalse(decoded, decoded.contains("Exception"));

        // RemoteTestClient is given no key path, so the key the certificate was issued for is
        // copied into the working directory.
        Files.copy(new File(Commands.cerStorage, "keypair.key").toPath(), new File("keypair.key").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        int from = Shell.printed();
        RemoteTestClient.main(new String[] {"localhost", "" + panel.plainPort(), "" + panel.securedPort(), "device-r"});
        // The client prints raw JSON, so the configuration id appears in quotes.
        assertTrue(Shell.since(from), Shell.since(from).contains("\"id\":\"light.kitchen\""));
    }
}
