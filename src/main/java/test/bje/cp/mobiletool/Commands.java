/*
 * A group of console commands for a pluggable command shell that drives a test client against a
 * JSON-RPC server. executeCommand matches each command name or alias, ignoring case, to a private
 * handler, and getCommandsInfo publishes the help entries. The handlers share one JSONConnection
 * in conn, which connect creates and disconnect drops, so connect must run before the server
 * calls. The key pair from the constructor is handed to each new connection, and pkcs10 replaces
 * it. The events thread and the TestClient are kept as single instances, and a background loop
 * started by test repeats a connect, request and disconnect cycle until stoptest clears a shared
 * flag.
 */
package test.bje.cp.mobiletool;

import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Commands implements PluggableCommands {
	
	
	/**
	 * The path is relative to the process working directory. The static block creates it when the
	 * class is first loaded, and mkdirs does nothing if it already exists.
	 */
	public static File cerStorage = new File(".mc-certs");
	static {
		cerStorage.mkdirs();
	}
	
	
	private static final String GROUP_MSG = "bje.cp.mobile.client group";
	private static final String GROUP_NAME = "bjemc";
	
	/**
	 * In these arrays, index 0 is the full command name and index 1, where present, is a short
	 * alias. executeCommand accepts either one, ignoring case, and getCommandsInfo passes the
	 * whole array as the entry's names.
	 */
	private static final String[] JSON_COMMAND = {"json"};
	private static final String[] CONNECT_COMMAND = {"connect"};
	private static final String[] PAIR_COMMAND = {"pair"};
	private static final String[] UNREGISTER_COMMAND = {"unregister"};
	private static final String[] GET_ALL_CONFIGS = {"getAllConfigs", "all"};
	private static final String[] GET_CONFIGS_TIMESTAMPS = {"getConfigsTimestamps", "timestamps"};
	private static final String[] GET_CONFIGS = {"getConfigs", "configs"};
	private static final String[] GET_GA_VALUES = {"getGAValues", "getGA"};
	private static final String[] GET_USER_LANGUAGES = {"getUserLanguages", "langs"};
	private static final String[] GET_ALL_LOCALIZATIONS = {"getAllLocalizations", "locals"};
	private static final String[] DISCONNECT = {"disconnect"};
	private static final String[] SEND_GA_VALUE = {"sendGAValue", "sendGA"};
	private static final String[] EVENTS_CHANNEL = {"eventsChannel", "events"};
	private static final String[] START_EVENTS_CHANNEL = {"startEventsChannel", "start"};
	private static final String[] STOP_EVENTS_CHANNEL = {"stopEventsChannel", "stop"};
	
	private static final String[] GET_INFO_COMMAND = {"info"};
	private static final String[] KEEP_ALIVE_COMMAND = {"keepAlive", "alive"};
	
	private static final String[] CERTIFICATE_COMMAND = {"certificate", "cer"};
	private static final String[] PKCS10REQUEST_COMMAND = {"pkcs10"};
	
	private static final String[] DEC_CERTIFICATE_COMMAND = {"deccert"};
	private static final String[] DEC_PKCS10_COMMAND = {"decpkcs10"};
	
	private static final String[] GET_DP_VALUES = {"getDPValues", "getDP"};
	
	private static final String[] CLOUD_REGISTER_COMMAND = {"cRegister"};
	private static final String[] CLOUD_UNREGISTER_COMMAND = {"cUnregister"};
	private static final String[] CLOUD_STATUS_COMMAND = {"cStatus"};

	
	/**
	 * Stays null until connect succeeds. Null means "not connected" to checkConnection and
	 * jsonCommand, and disconnect resets the field to null.
	 */
	private JSONConnection conn = null;
	/**
	 * The key pair set by the constructor is replaced by generatePKCS10Request. Only connections
	 * created after that replacement, and later TestClients, receive the new pair, because
	 * setKeyPair is called only in connect.
	 */
	private KeyPair keyPair = null;
	/**
	 * Created lazily by startEventsChannel and then reused. Stopping it never resets the field to
	 * null, so a later start reuses the same object.
	 */
	private EventsChannelThread thr = null;
	/**
	 * At most one test client exists at a time. startclient does nothing while this field is set.
	 */
	private TestClient testClient = null;
	
	/**
	 * Gets the key pair from SecurityHandler with flag false (pkcs10 passes true), then prints the
	 * two debug properties. Boolean.getBoolean is true only when the system property equals
	 * "true", ignoring case. Any failure propagates, so the command group cannot be built without
	 * a key pair.
	 */
	public Commands() throws Exception {
		
		keyPair = SecurityHandler.initKeyPair(false);
		
		System.out.println("--------------------");
		System.out.println("Debug properties:");
		System.out.println("cp.mobiletool.http.debug=" + Boolean.getBoolean ("cp.mobiletool.http.debug"));
		System.out.println("cp.mobiletool.json.debug=" + Boolean.getBoolean ("cp.mobiletool.json.debug"));
		System.out.println("--------------------");
	}
	
	/**
	 * Names are tested in order and the first match wins. test, stoptest, startclient and
	 * stopclient are compared case-sensitively and have no help entries. Every handler exception
	 * is caught here and reported on System.out plus a stack trace, not on out, so a failing
	 * command never reaches the shell.
	 */
	public void executeCommand(String command, String[] params, PrintStream out) {
		
		try {
			if (command.equalsIgnoreCase(JSON_COMMAND[0])) {
				jsonCommand(params, out);
			}
			else if (command.equalsIgnoreCase(CONNECT_COMMAND[0])) {
				connect(params, out);
			}
			else if (command.equalsIgnoreCase(GET_ALL_CONFIGS[0]) || 
					command.equalsIgnoreCase(GET_ALL_CONFIGS[1])) {
				getAllConfigs(params, out);
			}
			else if (command.equalsIgnoreCase("getTypes")) {
				getTypes(params, out);
			}
			else if (command.equalsIgnoreCase(GET_CONFIGS_TIMESTAMPS[0]) || 
					command.equalsIgnoreCase(GET_CONFIGS_TIMESTAMPS[1])) {
				getConfigsTimestamps(params, out);
			}
			else if (command.equalsIgnoreCase(GET_CONFIGS[0]) || 
					command.equalsIgnoreCase(GET_CONFIGS[1])) {
				getConfigs(params, out);
			}
			else if (command.equalsIgnoreCase(GET_GA_VALUES[0]) || 
					command.equalsIgnoreCase(GET_GA_VALUES[1])) {
				getGAValues(params, out);
			}
			else if (command.equalsIgnoreCase(GET_DP_VALUES[0]) || 
					command.equalsIgnoreCase(GET_DP_VALUES[1])) {
				getDPValues(params, out);
			}
			else if (command.equalsIgnoreCase(GET_USER_LANGUAGES[0]) || 
					command.equalsIgnoreCase(GET_USER_LANGUAGES[1])) {
				getUserLanguages(params, out);
			}
			else if (command.equalsIgnoreCase(GET_ALL_LOCALIZATIONS[0]) || 
					command.equalsIgnoreCase(GET_ALL_LOCALIZATIONS[1])) {
				getAllLocalizations(params, out);
			}
			else if (command.equalsIgnoreCase(DISCONNECT[0])) {
				disconnect(params, out);
			}
			else if (command.equalsIgnoreCase(PAIR_COMMAND[0])) {
				pair(params, out);
			}
			else if (command.equalsIgnoreCase(UNREGISTER_COMMAND[0])) {
				unregister(params, out);
			}
			else if (command.equalsIgnoreCase(SEND_GA_VALUE[0]) || 
					command.equalsIgnoreCase(SEND_GA_VALUE[1])) {
				sendGAValue(params, out);
			}
			else if (command.equalsIgnoreCase(EVENTS_CHANNEL[0]) || 
					command.equalsIgnoreCase(EVENTS_CHANNEL[1])) {
				eventsChannel(params, out);
			}
			else if (command.equalsIgnoreCase(START_EVENTS_CHANNEL[0]) || 
					command.equalsIgnoreCase(START_EVENTS_CHANNEL[1])) {
				startEventsChannel(params, out);
			}
			else if (command.equalsIgnoreCase(STOP_EVENTS_CHANNEL[0]) || 
					command.equalsIgnoreCase(STOP_EVENTS_CHANNEL[1])) {
				stopEventsChannel(params, out);
			}
			else if (command.equalsIgnoreCase(GET_INFO_COMMAND[0])) {
				getInfo(params, out);
			}
			else if (command.equalsIgnoreCase(KEEP_ALIVE_COMMAND[0]) 
					|| command.equalsIgnoreCase(KEEP_ALIVE_COMMAND[1])) {
				keepAlive(params, out);
			}
			else if (command.equalsIgnoreCase(CERTIFICATE_COMMAND[0]) ||
					command.equalsIgnoreCase(CERTIFICATE_COMMAND[1])) {
				certificate(params, out);
			}
			else if (command.equalsIgnoreCase(PKCS10REQUEST_COMMAND[0])) {
				generatePKCS10Request(params, out);
			}
			else if (command.equalsIgnoreCase(DEC_CERTIFICATE_COMMAND[0])) {
				decodeCertificate(params, out);
			}
			else if (command.equalsIgnoreCase(DEC_PKCS10_COMMAND[0])) {
				decodePKCS10Request(params, out);
			}
			else if (command.equalsIgnoreCase(CLOUD_REGISTER_COMMAND[0])) {
				cloudRegister(params, out);
			}
			else if (command.equalsIgnoreCase(CLOUD_UNREGISTER_COMMAND[0])) {
				cloudUnregister(params, out);
			}
			else if (command.equalsIgnoreCase(CLOUD_STATUS_COMMAND[0])) {
				cloudStatus(params, out);
			}
			else if (command.equals("test")) {
				handleTest(params, out);
			}
			else if (command.equals("stoptest")) {
				// Clearing the volatile flag lets the handleTest loop finish its current pass and
				// then exit. It does not interrupt the pass's sleeps or requests.
				testrunning = false;
			}
			else if (command.equals("startclient")) {
				if (testClient == null) {
					// TestClient gets the raw parameters and the current key pair. If open throws,
					// the field is already assigned, so startclient does nothing until stopclient
					// runs.
					testClient = new TestClient(params, keyPair);
					testClient.open();
				}
			}
			else if (command.equals("stopclient")) {
				if (testClient != null) {
					testClient.close();
					testClient = null;
				}
			}
			
			else {
				System.out.println("Unknown command: " + command);
			}
		} catch (Exception e) {
			System.out.println("Error executing command. Reason: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public CommandInfo[] getCommandsInfo() {
    	
		// The size must equal the number of entries added below, which is 26 now. Adding a command
		// without enlarging the array throws ArrayIndexOutOfBoundsException.
		CommandInfo[] commands = new CommandInfo[26];
		int i = 0;
		
		// Each parameter array holds pairs of parameter name and description.
		commands[i++] = new CommandInfo(JSON_COMMAND, "Send a JSON http request to a json-rpc server.", 
				new String[] { "method", "method to call",
							   "parameters", "[opt] method parameters"});
		
		commands[i++] = new CommandInfo(CONNECT_COMMAND, "Connect to the json-rpc server", 
				new String[] { "host", "-h <host>[opt] default: localhost",
				 			   "portPlain", "-pp <port>[opt] default: 80",
				 			   "portSecured", "-ps <port>[opt] default: 443",
				 			   "deviceId", "-id <id>the id of the device",
				 			   "isSecured", "-s <isSecured>is the connection secured"});
		
		commands[i++] = new CommandInfo(GET_ALL_CONFIGS, "Get all configurations", new String[0]);
		
		commands[i++] = new CommandInfo(GET_CONFIGS_TIMESTAMPS, "Get configurations timestamps", new String[0]);
		
		commands[i++] = new CommandInfo(GET_CONFIGS, "Get filtered configs", 
				new String[] { "LDAP filter(String)", "configuration filter" });
		
		commands[i++] = new CommandInfo(GET_GA_VALUES, "Get GA values", new String[0]);
		
		commands[i++] = new CommandInfo(GET_USER_LANGUAGES, "Get user languages", new String[0]);
		
		commands[i++] = new CommandInfo(GET_ALL_LOCALIZATIONS, "Get all localizations",
				new String[] { "language(String)[opt]", "language filter"});
		
		commands[i++] = new CommandInfo(DISCONNECT, "Disconnect from the server", new String[0]);
		
		commands[i++] = new CommandInfo(PAIR_COMMAND, "Pair the device with the panel", new String[0]);
		
		commands[i++] = new CommandInfo(UNREGISTER_COMMAND, "Unpair the device", new String[0]);
		
		commands[i++] = new CommandInfo(SEND_GA_VALUE, "Send GA value",
				new String[] { "knxAddress", "specify knx address", "GAValue", "value of GA [example: x/x/x b1,b2,b3]" });
		
		commands[i++] = new CommandInfo(EVENTS_CHANNEL, "Events channel",
				new String[] { "maxWaitTime", "maximum time to wait for response in seconds" });
		
		commands[i++] = new CommandInfo(START_EVENTS_CHANNEL, "start events channel",
				new String[] { "maxWaitTime", "maximum time to wait for response in seconds" });
		
		commands[i++] = new CommandInfo(STOP_EVENTS_CHANNEL, "stop events channel", new String[0]);
		
		commands[i++] = new CommandInfo(GET_INFO_COMMAND, "get cp info", new String[0]);
		
		commands[i++] = new CommandInfo(CERTIFICATE_COMMAND, "get certificate from server",
				new String[] { "pin", "[opt]pin code"});
		
		commands[i++] = new CommandInfo(PKCS10REQUEST_COMMAND, "generate pkcs10Request",
				new String[] { "deviceID", "the device id"});
		
		commands[i++] = new CommandInfo(DEC_CERTIFICATE_COMMAND, "decode certificate",
				new String[] { "[filename]", "file of base64 encoded certificate {def: deccert.txt}", "[save]", "to save certificate after decoding"});
		
		commands[i++] = new CommandInfo(DEC_PKCS10_COMMAND, "decode PKCS10 request",
				new String[] { "[filename]", "file of base64 encoded pkcs10 {def: decpkcs10.txt}", "[save]", "to save pkcs10 request after decoding"});
		
		commands[i++] = new CommandInfo(KEEP_ALIVE_COMMAND, "keep alive", new String[0]);
		
		commands[i++] = new CommandInfo(GET_DP_VALUES, "Get DP values", new String[0]);
		
		commands[i++] = new CommandInfo(CLOUD_REGISTER_COMMAND, "Cloud register", new String[0]);
		
		commands[i++] = new CommandInfo(CLOUD_UNREGISTER_COMMAND, "Cloud unregister", new String[0]);
		
		commands[i++] = new CommandInfo(CLOUD_STATUS_COMMAND, "Cloud status command", new String[0]);
		
		commands[i++] = new CommandInfo(new String[] {"getTypes"}, "Get configuration types", new String[0]);
		
    	return commands;
    }
	
	public String getGroupHelpMessage() {
    	return GROUP_MSG;
    }
	
	public String getGroupName() {
    	return GROUP_NAME;
    }
	
	/**
	 * The key pair is replaced before the request is built, so the request and any later
	 * connection use the new pair. The current conn keeps the pair it was given. Nothing is
	 * written to out.
	 */
	private void generatePKCS10Request(String[] params, PrintStream out) throws Exception {
		if (params.length < 1) {
			throw new Exception("Error: Missing deviceID");
		}
		 
		String deviceID = params[0];
		
		keyPair = SecurityHandler.initKeyPair(true);
		
		SecurityHandler.newPKCS10CertificationRequest(keyPair, deviceID);
	}
	
	/**
	 * The defaults are "decpkcs10.txt" and no save. For example, "decpkcs10 req.txt save" reads
	 * req.txt and saves the request. The second argument must equal "save" exactly, including
	 * case. Errors inside the try block only print a stack trace, so executeCommand never sees
	 * them.
	 */
	private void decodePKCS10Request(String[] params, PrintStream out) throws Exception {
		String filename = "decpkcs10.txt";
		
		if (params.length > 0) {
			filename = params[0];
		}
		
		boolean save = false;
		if (params.length > 1) {
			save = params[1].equals("save");
		}
		
		File file = new File(filename);
		if (!file.exists()) {
			out.println("File not exists: " + file.getAbsolutePath());
			return;
		}
		
		try {
			out.println("\r\nReading: " + file.getAbsolutePath());
			// Only the first line is read, so the base64 text must be on a single line. An empty
			// file gives null.
			String pkcs10RequestBase64 = readFile(file);
			
			out.println("\r\nDecoding:\r\n" + pkcs10RequestBase64);
			PKCS10CertificationRequest pkcs10 = 
					SecurityHandler.decodePKCS10CertificationRequest(pkcs10RequestBase64);
			
			out.println("\r\nPKCS10:\r\n" + pkcs10);
			
			out.println("\r\nPKCS10 public key:\r\n" + pkcs10.getPublicKey());
			
			String deviceId = SecurityHandler.getDeviceIdFromPKCS10Request(pkcs10);
			out.println("\r\nDeviceID:\r\n" + deviceId);
			
			if (save) {
				// Saving happens before verify runs, so a request is saved even when its signature
				// check prints false.
				SecurityHandler.savePKCS10CertificationRequest(pkcs10, deviceId);
			}
			
			out.println("\r\nVerify: " + pkcs10.verify());
			
			out.println("\r\nFINISHED");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same argument rules as decodePKCS10Request, with "deccert.txt" as the default file.
	 * Failures, including a failed validity check, are printed as stack traces and end the method
	 * before FINISHED is printed.
	 */
	private void decodeCertificate(String[] params, PrintStream out) throws Exception {
		String filename = "deccert.txt";
		
		if (params.length > 0) {
			filename = params[0];
		}
		
		boolean save = false;
		if (params.length > 1) {
			save = params[1].equals("save");
		}
		
		
		
		File file = new File(filename);
		if (!file.exists()) {
			out.println("File not exists: " + file.getAbsolutePath());
			return;
		}
			
		try {
			out.println("\r\nReading: " + file.getAbsolutePath());
			String certBase64Encoded = readFile(file);
			
			out.println("\r\nDecoding:\r\n" + certBase64Encoded);
			X509Certificate cert = SecurityHandler.decodeCertificate(certBase64Encoded);
			
			out.println("\r\nCertificate:\r\n" + cert);
			
			String deviceId = SecurityHandler.getDeviceIdFromClientCertificate(cert);
			out.println("\r\nDeviceID:\r\n" + deviceId);
			
			if (save) {
				// The file is named from the device id in the certificate and written to the
				// working directory, not to cerStorage.
				File saveFile = new File(deviceId + ".cer");
				boolean ok = SecurityHandler.saveCertificateToFile(cert, saveFile);
				if (ok) {
					out.println("\r\nSaved: " + saveFile.getAbsolutePath());
				}
			}
			
			out.println("\r\nValidating");
			// Throws when the current time is outside the certificate's validity period. The catch
			// below turns that into a printed stack trace.
			cert.checkValidity();
			
			out.println("\r\nFINISHED");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file's first line, or null when the file is empty. The reader is closed in
	 * finally, and errors from close are swallowed so they cannot hide the result.
	 */
	private String readFile(File file) throws Exception {
		
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			return in.readLine();
		}
		finally {
			if (in != null) {
				try {
				in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * The first parameter is the method name, and the rest become its parameters. For example,
	 * "json getInfo a b" calls getInfo with ["a","b"], and "json getInfo" passes an empty array.
	 */
	private void jsonCommand(String[] params, PrintStream out) throws Exception {
		if (params.length < 1) {
			throw new Exception("Error: Missing method name");
		}
		
		String method = params[0];
		
		if (conn != null) {
			conn.jsonRequest(method, Arrays.copyOfRange(params, 1, params.length));
		}
		else {
			throw new Exception("Error: No connection established");
		}
	}
	
	/**
	 * Static and volatile, so the flag is shared by all instances and the test thread sees
	 * stoptest's write.
	 */
	private static volatile boolean testrunning = false;
	/**
	 * Each pass connects with the given parameters, then times four requests with one-second
	 * pauses between them, then disconnects. ctime sums connect times and rtime sums the four
	 * request times. Output goes to System.out from a thread named "MOBILE TEST". The thread works
	 * on this instance's conn field.
	 */
	private void handleTest(final String[] params, final PrintStream out) throws Exception {
		testrunning = true;
		Runnable r = new Runnable() {
			public void run() {
				System.out.println("START TESTING");
				long ctime = 0;
				long rtime = 0;
				long counter = 0;
				
				while(testrunning) {
					try {
						long t1 = System.currentTimeMillis();
						connect(params, out);
						long t2 = System.currentTimeMillis();
						ctime += t2 - t1;
						
						Thread.sleep(1000);
						
						t1 = System.currentTimeMillis();
						// Passing null is fine here because these handlers never read params.
						// eventsChannel does read them, so it gets {"5"}.
						getConfigsTimestamps(null, out);
						t2 = System.currentTimeMillis();
						rtime += t2 - t1;
						
						Thread.sleep(1000);
						t1 = System.currentTimeMillis();
						getAllConfigs(null, out);
						t2 = System.currentTimeMillis();
						rtime += t2 - t1;
						
						Thread.sleep(1000);
						t1 = System.currentTimeMillis();
						getGAValues(null, out);
						t2 = System.currentTimeMillis();
						rtime += t2 - t1;
						
						Thread.sleep(1000);
						t1 = System.currentTimeMillis();
						eventsChannel(new String[]{"5"}, out);
						t2 = System.currentTimeMillis();
						rtime += t2 - t1;
						
						Thread.sleep(1000);
						disconnect(null, out);
						
						Thread.sleep(1000);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					counter++;
					// Every 20 passes, the millisecond averages are printed and the sums reset.
					// For example, rtime 16000 over 20 passes prints "AllConfigs avg: 800", which
					// covers all four requests of a pass, not only getAllConfigs.
					if (counter == 20) {
						System.out.println("==================================");
						System.out.println("Connect avg: " + (ctime / counter));
						System.out.println("AllConfigs avg: " + (rtime / counter));
						ctime = 0;
						rtime = 0;
						counter = 0;
					}
				}
				System.out.println("STOP TESTING");
				// The guard avoids dividing by zero when the loop stops right after a reset.
				if (counter > 0) {
					System.out.println("Connect avg: " + (ctime / counter));
					System.out.println("AllConfigs avg: " + (rtime / counter));
				}
			}
		};
		new Thread(r, "MOBILE TEST").start();
	}
	
	/**
	 * Any existing connection is dropped first, which also stops the events thread. Only -id is
	 * required. The defaults are localhost, 80, 443 and secured. For example, "connect -h myhost
	 * -id dev1 -s false" gives myhost:80/443 unsecured. A non-numeric port throws after the old
	 * connection is already gone.
	 */
	private void connect(String[] params, PrintStream out) throws Exception {
		if (conn != null) {
			disconnect(null, out);
		}
		
		String securedPort = getParam(params, "-ps");
		String plainPort = getParam(params, "-pp");
		String host = getParam(params, "-h");
		String deviceId = getParam(params, "-id");
		String isSecured = getParam(params, "-s");
		
		int portPlain = 80;
		int portSecured = 443;
		
		if (deviceId == null) {
			throw new Exception("Error: Missing required argument");
		}
				
		if (host == null) {
			host = "localhost";
		}
				
		if (securedPort != null) {
			portSecured = Integer.parseInt(securedPort);
		}
			
		if (plainPort != null) {
			portPlain = Integer.parseInt(plainPort);
		}
				
		boolean secured = true;
		if (isSecured != null) {
			// Boolean.valueOf is true only for "true", ignoring case. So "-s yes" means unsecured,
			// while omitting -s means secured.
			secured = Boolean.valueOf(isSecured).booleanValue();
		}
		
		
		
		out.println("Create JSONConnection: " + host + " " + portPlain + " " + portSecured + " " + deviceId);
		
		conn = new JSONConnection(host, portPlain, portSecured, secured, deviceId);
		conn.setKeyPair(keyPair);
	}
	
	/**
	 * Only stops the events thread and drops the reference. No close call is made on the
	 * connection here. params is never read, so null is accepted.
	 */
	private void disconnect(String[] params, PrintStream out) throws Exception {
		
		if (conn != null) {
			if (thr != null) {
				thr.stopRunning();
			}
			conn = null;
			out.println("Connection disconnected");
		}
		else {
			out.println("Connection not created");
		}
	}
	
	private void getTypes(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getTypes();
	}
	
	private void getAllConfigs(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getAllConfigs();
	}
	
	private void getConfigsTimestamps(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getConfigsTimestamps();
	}
	
	/**
	 * params must be non-null, and only its first element is used as the filter.
	 */
	private void getConfigs(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		if (params.length < 1) {
			throw new Exception("Error: Missing required argument");
		}
		
		String LDAPFilter = params[0];
		conn.getConfigs(LDAPFilter);
	}
	
	private void getGAValues(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getGAValues();
	}
	
	private void getDPValues(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getDPValues();
	}
	
	private void getUserLanguages(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getUserLanguages();
	}
	
	/**
	 * Null or empty params leave language null, which is passed through unchanged.
	 */
	private void getAllLocalizations(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		String language = null;
		if (params != null) {
			if (params.length > 0) {
			language = params[0];
			}
		}
		
		conn.getAllLocalizations(language);
	}
	
	private void pair(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.pair();
	}
	
	/**
	 * The events thread is stopped before the unregister request is sent.
	 */
	private void unregister(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		if (thr != null) {
			thr.stopRunning();
		}
		conn.unregister();
	}
	
	/**
	 * User and password default to "admin". A single argument replaces only the user.
	 */
	private void cloudRegister(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		String user = "admin";
		String pass = "admin";
		if (params != null) {
			
			if (params.length > 0) {
				user = params[0];
			}
			
			if (params.length > 1) {
				pass = params[1];
			}
		}
		
		conn.cloudRegister(user, pass);
	}
	
	private void cloudUnregister(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		String user = "admin";
		String pass = "admin";
		if (params != null) {
			
			if (params.length > 0) {
				user = params[0];
			}
			
			if (params.length > 1) {
				pass = params[1];
			}
		}
		
		conn.cloudUnregister(user, pass);
	}
	
	private void cloudStatus(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.cloudStatus();
	}
	
	/**
	 * Arguments are read as address and value pairs. For example, "sendGA 1/2/3 1 4/5/6" gives
	 * size 1, so only 1/2/3 with value 1 is sent and the unpaired last argument is dropped.
	 */
	private void sendGAValue(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		if (params == null || params.length < 2) {
			throw new Exception("Error: Missing parameter");
		}
		
		int size = params.length / 2;
		String[] addresses = new String[size];
		String[] values = new String[size];
		int paramIndex = 0;
		for (int i=0; i < size; i++) {
			addresses[i] = params[paramIndex++];
			values[i] = params[paramIndex++];
		}
		
		conn.sendGAValue(addresses, values);
	}
	
	private void getInfo(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.getInfo();
	}
	
	private void keepAlive(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		conn.keepAlive();
	}
	
	private void certificate(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		// The pin defaults to an empty string when no argument is given.
		String pin = "";
		if (params != null) {
			if (params.length > 0) {
				pin = params[0];
			}
		}
		
		conn.certificate(pin);
	}
	
	/**
	 * The first argument is the wait time, which must parse as an int, and params must be
	 * non-null. The help text gives this value in seconds.
	 */
	protected void eventsChannel(String[] params, PrintStream out) throws Exception {
		checkConnection();
		
		if (params.length < 1) {
			throw new Exception("Error: Missing required argument");
		}
		int maxWaitTime = Integer.parseInt(params[0]);
		
		conn.eventsChannel(maxWaitTime);
	}
	
	/**
	 * The first call creates the thread object bound to this instance, and later calls reuse it
	 * with fresh params and out. No connection check happens here.
	 */
	private void startEventsChannel(final String[] params, final PrintStream out) throws Exception {
		
		if (thr == null) {
			thr = new EventsChannelThread(this);			
		}
		thr.setParams(params);
		thr.setOut(out);
		thr.startRunning();
	}
	
	private void stopEventsChannel(final String[] params, final PrintStream out) throws Exception {
		if (thr != null) {
			thr.stopRunning();
		}
	}
	
	
	/**
	 * Shared guard for handlers that call conn. It throws instead of letting conn's methods be
	 * called on null.
	 */
	private void checkConnection() throws Exception {
		if (conn == null) {
			throw new Exception("Error: No connection established");
		}
	}
	
	/**
	 * Flags match ignoring case, and the first occurrence wins. The value is the following
	 * element. A flag in last position returns null, like an absent one, so "connect -id" fails as
	 * missing. A null params array throws NullPointerException.
	 */
	private String getParam(String[] params, String p) {
		for (int i=0; i<params.length; i++) {
			if (params[i].equalsIgnoreCase(p)) {
				if (i + 1 < params.length) {
					return params[i+1];
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Registers Bouncy Castle as a JCA provider before the constructor runs, then connects and
	 * requests GA values. Both commands report their own failures through executeCommand.
	 */
	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		Commands com = new Commands();
		com.executeCommand("connect", new String[]{"-h", "panel.example", "-id", ".asdfg12345"}, System.out);
		com.executeCommand("getGAValues", new String[0], System.out);		
	}
	
	
}
