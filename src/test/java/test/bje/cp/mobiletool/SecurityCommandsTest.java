/*
 * Exercises the key and PKCS10 commands without any panel. pkcs10 writes a request as a .pem file
 * and a base64 .txt file under Commands.cerStorage. A restarted Commands reuses the saved
 * keypair.key, and decpkcs10 decodes and verifies the request. The second test checks the error
 * messages and rejects a request with a broken signature.
 */
package test.bje.cp.mobiletool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;

public class SecurityCommandsTest {

    @Test
    public void pkcs10RequestIsDecodedWithTheKeyKeptAcrossStarts() throws Exception {
        Commands commands = Shell.start();
        Shell.type(commands, "pkcs10 device-a");
        File keyFile = new File(Commands.cerStorage, "keypair.key");
        File pem = new File(Commands.cerStorage, "device-a.pem");
        assertTrue(pem.exists());
        assertTrue(new File(Commands.cerStorage, "device-a.txt").exists());
        byte[] key = Files.readAllBytes(keyFile.toPath());

        int from = Shell.printed();
        Commands restarted = Shell.start();
        // Output containing "Generate" would mean a new key was made at start; the unchanged key
        // bytes confirm that the file was reused.
        assertFalse(Shell.since(from), Shell.since(from).contains("Generate"));
        assertArrayEquals(key, Files.readAllBytes(keyFile.toPath()));

        String decoded = Shell.type(restarted, "decpkcs10 .mc-certs/device-a.txt");
        assertTrue(decoded, decoded.contains("DeviceID:\r\ndevice-a"));
        assertTrue(decoded, decoded.contains("Verify: true"));
        BigInteger modulus = ((RSAPublicKey) SecurityHandler.loadKeyPair(keyFile).getPublic()).getModulus();
        // The public key's modulus is printed in hexadecimal, so it must match the key that was
        // kept in keypair.key.
        assertTrue(decoded, decoded.contains(modulus.toString(16)));

        pem.delete();
        // With "save", decpkcs10 writes the .pem file again from the .txt file.
        Shell.type(restarted, "decpkcs10 .mc-certs/device-a.txt save");
        assertTrue(pem.exists());
    }

    @Test
    public void errorPathsAreReported() throws Exception {
        Commands commands = Shell.start();
        assertTrue(Shell.type(commands, "pkcs10").contains("Error: Missing deviceID"));
        assertTrue(Shell.type(commands, "decpkcs10 missing.txt").contains("File not exists"));
        assertTrue(Shell.type(commands, "deccert missing.txt").contains("File not exists"));
        assertTrue(Shell.type(commands, "getAllConfigs").contains("Error: No connection established"));

        byte[] request = SecurityHandler.generatePKCS10CertificationRequest(SecurityHandler.initKeyPair(false), "device-f").getEncoded();
        // The signature is the last field of the DER-encoded request, so flipping the last bit
        // changes only the signature.
        request[request.length - 1] ^= 1; // the signature no longer matches the public key
        Files.write(new File("forged.txt").toPath(), Base64.getEncoder().encode(request));
        String forged = Shell.type(commands, "decpkcs10 forged.txt");
        // The decoded DeviceID section must not be printed for a request that fails verification.
        assertFalse(forged, forged.contains("DeviceID"));
    }
}
