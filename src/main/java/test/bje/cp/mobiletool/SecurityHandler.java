/*
 * Static helpers for a device client's key material: an RSA key pair is loaded from, or generated
 * and written to, keypair.key under Commands.cerStorage, a PKCS#10 request with subject CN=<device
 * id> is signed with that pair and saved as PEM and as Base64 text, and incoming requests or X.509
 * certificates are decoded to read the device id back out of their CN. initKeyPair supplies the
 * pair that request generation embeds and signs with, so it runs first. Key generation and
 * certificate parsing name the Bouncy Castle provider "BC", which must be registered before these
 * calls.
 */
package test.bje.cp.mobiletool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class SecurityHandler {
	

	
	/**
	 * Returns the value of the first CN attribute in the name, or null when there is none; for a
	 * subject like CN=dev42,O=x it returns "dev42". For a multi-valued RDN only its first
	 * attribute is read.
	 */
	public static String getCN(X500Name subject){			
		String CN=null;
		RDN[] cnRDNs = subject.getRDNs(BCStyle.CN);
		RDN currentCertificateSubjectCN = cnRDNs.length > 0 ? cnRDNs[0] : null;
	    if(currentCertificateSubjectCN!=null)
	    	CN = IETFUtils.valueToString(currentCertificateSubjectCN.getFirst().getValue());
	    return CN;
	}
	
	
	/**
	 * Returns null for null or empty input instead of throwing. The Base64 text is decoded to DER
	 * and the request's signature is checked against its own embedded public key, so a request
	 * that parses but was not signed with the matching private key is rejected with an exception.
	 */
	public static PKCS10CertificationRequest decodePKCS10CertificationRequest(String pkcs10RequestBase64) throws Exception{
		if(pkcs10RequestBase64==null||pkcs10RequestBase64.length()==0)
			return null;
		byte[] pkcs10RequestBytes = Base64.decode(pkcs10RequestBase64.getBytes());
		PKCS10CertificationRequest pkcs10Request = new PKCS10CertificationRequest(pkcs10RequestBytes);
		if(!pkcs10Request.verify())
			throw new Exception("Invalid PKCS10 request signature");
		return pkcs10Request;
	}
	
	
	/**
	 * The device id is the subject CN, matching the CN=deviceID subject that
	 * generatePKCS10CertificationRequest writes; a null request or a subject without a CN yields
	 * null.
	 */
	public static String getDeviceIdFromPKCS10Request(PKCS10CertificationRequest pkcs10Request) throws Exception{
		if(pkcs10Request==null)
			return null;
		X500Name subjectName = pkcs10Request.getCertificationRequestInfo().getSubject();
		
		String CN = getCN(subjectName);
		
		return CN;
	}

	/**
	 * Reads the subject CN through the X509Principal API; only the first CN value is returned, and
	 * null when the subject has none.
	 */
	public static String getDeviceIdFromClientCertificate(X509Certificate clientCertificate) throws Exception{		
		X509Principal principal = PrincipalUtil.getSubjectX509Principal(clientCertificate);
		Vector values = principal.getValues(X509Name.CN);
	    if(values==null||values.size()==0){
	    	 return null;
	    }else
	    	return String.valueOf(values.get(0));							 
	}
	
	
	/**
	 * The Base64 text is decoded to DER bytes and handed to the byte-array overload.
	 */
	public static X509Certificate decodeCertificate(String certBase64Encoded) throws Exception{		
		byte[] certBytes = Base64.decode(certBase64Encoded.getBytes());
		return decodeCertificate(certBytes);
	}
	
	public static X509Certificate decodeCertificate(byte[] certBytes) throws Exception{
		
		InputStream in = new ByteArrayInputStream(certBytes);
		// Naming the "BC" provider makes this throw if Bouncy Castle is not registered as a
		// security provider.
		CertificateFactory fact = CertificateFactory.getInstance("X.509","BC");
		X509Certificate x509Cert = (X509Certificate) fact.generateCertificate(in);
		return x509Cert;
	} 
	


	/**
	 * Writes the certificate as PEM and reports the outcome as a boolean rather than throwing; a
	 * failure is printed and gives false.
	 */
	public static boolean saveCertificateToFile(X509Certificate cert, File file){
		FileWriter fileWriter = null;
		PEMWriter pemWriter = null;
		try{
			fileWriter = new FileWriter(file);
			pemWriter = new PEMWriter(fileWriter);
			pemWriter.writeObject(cert);
			return true;
		}catch(Exception e){
			System.out.println("ERROR: "+e.getMessage());
			return false;
		}finally{
		
			// Closing the PEM writer flushes its buffered text into the file; exceptions from
			// either close are swallowed so the result already chosen stands.
			try{
				pemWriter.close();
			}catch (Exception e) {
		
			}
			try{
				fileWriter.close();
			}catch (Exception e) {
				
			}
		}

	}
	
	
	
	
	/**
	 * With generateNew false and keypair.key present, the stored pair is loaded, and a load that
	 * throws or yields null falls back to a fresh pair that overwrites the file. Otherwise a fresh
	 * pair is generated and saved, so passing true replaces any stored key.
	 */
	public static KeyPair initKeyPair(boolean generateNew) throws Exception{
		File cerStorage = Commands.cerStorage;
		KeyPair keyPair=null;
		File keyPairFile = new File(cerStorage,"keypair.key");
		if(generateNew==false&&keyPairFile.exists()){
			try{
				keyPair = loadKeyPair(keyPairFile);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("\r\nError loading KeyPair. Generate new KeyPair");
				keyPair = generateRSAKeyPair();
				saveKeyPair(keyPair,new File(cerStorage,"keypair.key"));
			}
			if(keyPair==null){
				System.out.println("\r\nLoading null KeyPair. Generate new KeyPair");
				keyPair = generateRSAKeyPair();
				saveKeyPair(keyPair,new File(cerStorage,"keypair.key"));
			}
		}else{
			System.out.println("\r\nGenerate KeyPair");
			keyPair = generateRSAKeyPair();
			saveKeyPair(keyPair,new File(cerStorage,"keypair.key"));
		}
		return keyPair;
	}
	
	private static KeyPair generateRSAKeyPair() {
		File cerStorage = Commands.cerStorage;
		File[] filesToDelete = cerStorage.listFiles();
		for(int i = 0;i<filesToDelete.length;i++){
		}
		try {
			// Builds a 1024-bit RSA pair with the BC provider; any failure is printed and null is
			// returned rather than thrown.
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", "BC");
			kpGen.initialize(1024, new SecureRandom());
			return kpGen.generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the whole pair, private key included, as PEM, replacing an existing file; write
	 * errors propagate to the caller.
	 */
	private static void saveKeyPair(KeyPair keyPair, File file) throws Exception {
		if(file.exists()){
			System.out.println("Overwrite existing private key file: " + file.getAbsolutePath());
		}
		FileWriter fileWriter = new FileWriter(file);
		PEMWriter pemWriter = new PEMWriter(fileWriter); 
		pemWriter.writeObject(keyPair); 
		pemWriter.close();
		fileWriter.close();
		System.out.println("Saved private key file: " + file.getAbsolutePath());
	}

	/**
	 * Returns null for a missing file or for content that is not a key pair.
	 */
	public static KeyPair loadKeyPair(File file) throws Exception {
		if (!file.exists()) {
			System.out.println("Not found private key file: " + file.getAbsolutePath());
			return null;
		}

		PEMParser pemReader = new PEMParser(new FileReader(file));
		
		Object obj = pemReader.readObject();
		pemReader.close();
		
		System.out.println("Loaded private key file: " + file.getAbsolutePath()+" Object: " + obj.getClass().getName());
				

		// An unencrypted key-pair PEM block is read as a PEMKeyPair, so it is converted to a JCA
		// KeyPair before the type check below.
		if (obj instanceof PEMKeyPair) {
			// PEMParser yields a PEM key pair that needs converting
			obj = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) obj);
		}
		if (obj instanceof KeyPair) {
			return (KeyPair) obj;
		} else {
			System.out.println("Not KeyPair instance");
			return null;
		}
	}
	
	
	
	
	
	/**
	 * 
	 * @param pair
	 * @param deviceID
	 * @return PKCS10CertificationRequest
	 * @throws Exception
	 */
	public static PKCS10CertificationRequest generatePKCS10CertificationRequest(KeyPair pair, String deviceID) throws Exception{
		// Signs with SHA1withRSA over the public key and the subject CN=deviceID, with no request
		// attributes; the subject string is parsed by X500Principal, so deviceID is read as part
		// of a distinguished-name string.
		return new PKCS10CertificationRequest("SHA1withRSA", new X500Principal("CN=" + deviceID), pair.getPublic(), null, pair.getPrivate());		
	}
	
	/**
	 * Generate and save
	 * @param pair
	 * @param deviceID
	 * @throws Exception
	 */
	public static void newPKCS10CertificationRequest(KeyPair pair, String deviceID) throws Exception {	
		PKCS10CertificationRequest pkcs10SendRequest = generatePKCS10CertificationRequest(pair, deviceID);
		savePKCS10CertificationRequest(pkcs10SendRequest,deviceID);
	}
	
	/**
	 * Writes the same DER encoding twice under Commands.cerStorage: <deviceId>.pem holds it in a
	 * CERTIFICATE REQUEST PEM block, and <deviceId>.txt holds it as one Base64 string, the form
	 * decodePKCS10CertificationRequest accepts. Both files are overwritten if present.
	 */
	public static void savePKCS10CertificationRequest(PKCS10CertificationRequest pkcs10Request, String deviceId) throws Exception {
        File file = new File(Commands.cerStorage,deviceId+".pem");
        if(file.exists())
        	System.out.println("Overwrite existing certificate file: " + file.getAbsolutePath());
		PemWriter pemWriter = new PemWriter(new FileWriter(file));

		pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST", pkcs10Request.getEncoded()));		

		pemWriter.flush();
		pemWriter.close();
		System.out.println("Saved pkcs10Request file: " + file.getAbsolutePath());
		
		byte[] pkcs10RequestBytes = pkcs10Request.getEncoded();
		String pkcs10Encoded= new String(Base64.encode(pkcs10RequestBytes));
		
        file = new File(Commands.cerStorage,deviceId+".txt");
		if(file.exists())
        	System.out.println("Overwrite existing certificate file: " + file.getAbsolutePath());
		FileOutputStream fout = new FileOutputStream(file);
		fout.write(pkcs10Encoded.getBytes());
		fout.close();
		System.out.println("Saved pkcs10Encoded file: " + file.getAbsolutePath());
	}
	
	
}
