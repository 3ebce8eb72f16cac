/*
 * Client for a JSON-RPC 2.0 service reached over HTTP or HTTPS. Each public call builds a request
 * that names a method under a fixed service prefix, picks a URL through initConnection and hands
 * the connection to sendJSONRequest. sendJSONRequest posts the body, carries the session id from
 * one reply to the next, and rejects replies that carry an error or a different id. In secured
 * mode the object holds a key pair and a client certificate, and once both are present
 * initSSLSocketFactory builds the TLS factory used by later HTTPS connections. A key pair must be
 * set through initTest or setKeyPair before certificate or any TLS setup, since both read keyPair.
 */
package test.bje.cp.mobiletool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConnection
{
  /**
   * Every request uses this same id, and sendJSONRequest requires the reply to echo it back.
   */
  private static final int JSON_REQUEST_ID = 10;
  /**
   * Prefix joined with "/" and a method name to form each RPC method string, e.g. the prefix
   * followed by /pair.
   */
  private static final String BJE_MOBILE_PID = "com.bje.cp.sys.mobile.ConnectionManager";

  private String deviceId = null;
  /**
   * Sent with each request and replaced by the value each reply returns; null until the first
   * reply arrives.
   */
  private String sessionId = null;
  /**
   * When false, every call goes to the plain URL and no certificate is loaded or requested.
   */
  private boolean isSecured;
  private String mainUrlPlain = null;
  private String mainUrlSecured = null;
  private static String RPC_ALIAS = "/remote/json-rpc";

  /**
   * Null until a client certificate is loaded or issued; while it is null, getUrlConnection leaves
   * the default HTTPS factory as it is.
   */
  private SSLSocketFactory sslSocketFactory = null;
  private KeyPair keyPair;
  /**
   * A non-null value makes initConnection choose the secured URL even for calls that allow plain
   * HTTP.
   */
  private X509Certificate clientCertificate = null;

  public JSONConnection(String host, 
                        int portPlain, 
                        int portSecured, 
                        boolean isSecured,  
                        String deviceId) throws Exception
  {
    this.deviceId = deviceId;
    this.isSecured = isSecured;

    mainUrlSecured = "https://" + host + ":" + portSecured + RPC_ALIAS;

    mainUrlPlain = "http://" + host + ":" + portPlain + RPC_ALIAS;
    // Pings the root of the plain port; a failure is only printed, so construction succeeds even
    // when the host cannot be reached.
    try
    {
      HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + portPlain).openConnection();
      HTTPRequest.ping(conn);
    }
    catch(Exception e)
    {
      System.out.println("HTTP plain ERROR: " + e.getMessage());
    }
  }

  /**
   * Loads the key pair from keypair.key in the working directory and throws if that file is
   * absent. In secured mode it then loads <deviceId>.cer from the same directory and builds the
   * TLS factory if a certificate is found. Errors in the certificate step are printed, not thrown,
   * which leaves calls that allow it on plain HTTP.
   */
  public void initTest() throws Exception
  {
    File keyfile = new File("keypair.key");
    if(!keyfile.exists())
    {
      throw new IllegalArgumentException("Missing keypair file: " + keyfile.getAbsolutePath());
    }
    System.out.println("Loading keypair: " + keyfile.getAbsolutePath());
    this.keyPair = SecurityHandler.loadKeyPair(keyfile);

    if(isSecured)
    {
      try
      {
        File f = new File(deviceId + ".cer");
        System.out.println("Loading certificate: " + f.getAbsolutePath());
        clientCertificate = loadCertificateFromFile(f);
        if(clientCertificate != null)
        {
          initSSLSocketFactory(clientCertificate);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same certificate step as initTest, but the certificate is read from Commands.cerStorage and
   * the key pair comes from the caller. The key pair is stored first because initSSLSocketFactory
   * reads it.
   */
  public void setKeyPair(KeyPair keyPair)
  {
    this.keyPair = keyPair;
    if(isSecured)
    {
      try
      {
        clientCertificate = loadCertificateFromFile(new File(Commands.cerStorage, deviceId + ".cer"));
        if(clientCertificate != null)
        {
          initSSLSocketFactory(clientCertificate);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Only logs the overwrite and the outcome; the writing itself and its success flag come from
   * SecurityHandler.
   */
  private void saveCertificateToFile (X509Certificate cert, File file) throws Exception
  {
    if(file.exists())
    {
      debug("Overwrite existing certificate file: " + file.getAbsolutePath());
    }
    boolean ok = SecurityHandler.saveCertificateToFile(cert, file);
    if(ok)
    {
      debug("Saved certificate file: " + file.getAbsolutePath());
    }
  }

  /**
   * Returns null for a missing file or for a PEM object of any other type; the reader is closed
   * before the type checks run.
   */
  private X509Certificate loadCertificateFromFile (File file) throws Exception
  {
    if(!file.exists())
    {
      debug("Not found certificate file: " + file.getAbsolutePath());
      return null;
    }
    PEMParser pemReader = new PEMParser(new FileReader(file));
    Object obj = pemReader.readObject();
    pemReader.close();

    debug("Loaded certificate file: " + file.getAbsolutePath() + " Object: " + obj.getClass().getName());

    if(obj instanceof X509Certificate)
    {
      return (X509Certificate)obj;
    }
    else if(obj instanceof X509CertificateHolder)
    {
      // PEMParser yields a certificate holder that needs converting
      return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)obj);
    }
    else
    {
      return null;
    }
  }

  /**
   * Builds a TLS context whose single key manager presents this certificate with the stored
   * private key, so keyPair must already be set. The factory takes effect at the next
   * getUrlConnection call.
   */
  private void initSSLSocketFactory(X509Certificate certificate) throws Exception
  {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    KeyManager keyManagers[] = new KeyManager[1];
    keyManagers[0] = new KeyManagerImpl(keyPair.getPrivate(), certificate);
    TrustManager trustManagers[] = new TrustManager[1];
    trustManagers[0] = new TrustManagerImpl();

    sslContext.init(keyManagers, trustManagers, null);
    sslSocketFactory = sslContext.getSocketFactory();
  }

  private X509Certificate decodeCertificate(String certBase64Encoded) throws Exception
  {
    return SecurityHandler.decodeCertificate(certBase64Encoded);
  }

  /**
   * The factory is installed process-wide through setDefaultSSLSocketFactory, not on this
   * connection alone, so it affects every HTTPS connection opened afterwards in the JVM.
   */
  private HttpURLConnection getUrlConnection(URL url) throws Exception
  {
    if(sslSocketFactory != null)
    {
      HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    }
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    if(conn instanceof HttpsURLConnection)
    {
      HttpsURLConnection httpscon = (HttpsURLConnection) conn;
      httpscon.setHostnameVerifier(new HostnameVerifier()
      {
        public boolean verify(String urlHostName, SSLSession session)
        {
          return true;
        }
      });
    }

    return conn;
  }

  /**
   * A single parameter is sent as the bare params value, and two or more as a JSON array; e.g.
   * {deviceId} gives "params":"<id>", while {pin, csr} gives "params":[pin, csr]. Null params
   * leaves the key out, and an empty array yields an empty list.
   */
  private JSONObject createJSONRequest(String methodName, Object[] params, int id) throws JSONException
  {
    JSONObject obj = new JSONObject();
    obj.put("jsonrpc", "2.0");
    obj.put("method", methodName);

    //Add params
    if(params != null)
    {
      if(params.length == 1)
      {
        obj.put("params", params[0]);
      }
      else
      {
        List p = new LinkedList();
        for(int i=0;i<params.length;i++)
        {
          p.add(params[i]);
        }
        obj.put("params", p);
      }
    }

    obj.put("id", id);

    return obj;
  }

  /**
   * Logs the request tree, posts it with the current session id, and parses result[0] as the JSON
   * body; result[1] becomes the session id for the next call. Throws when the body is not JSON,
   * when a non-null error member is present, or when the reply id differs from the request id.
   */
  private JSONObject sendJSONRequest(HttpURLConnection conn, JSONObject jsonRequest, String method) throws Exception
  {
    debug(jsonTree(new StringBuffer(), jsonRequest, "  ").toString());

    String[] result = HTTPRequest.request(conn, method, jsonRequest.toString(), sessionId);

    JSONObject jsonResult = null;
    try 
    {
      jsonResult = new JSONObject(result[0]);
    }
    catch (Exception e)
    {
      throw new Exception("Invalid JSON response. Response: " + result[0]);
    }

    debug(jsonTree(new StringBuffer(), jsonResult, "  ").toString());

    // The session id is stored before the error check, so an error reply still updates it.
    sessionId = result[1];

    if(jsonResult.has("error") && !jsonResult.isNull("error"))
    {
      JSONObject errorJSON = (JSONObject)jsonResult.get("error");
      throw new Exception("JSON error in response. Message: " + errorJSON.get("message") + " Code: " + errorJSON.get("code"));
    }

    // The reply id is cast to Integer, so it must come back as a JSON integer.
    int id = ((Integer)jsonResult.get("id")).intValue();
    int requestId = ((Integer)jsonRequest.get("id")).intValue();
    if(id != requestId)
    {
      throw new Exception("JSON error in response. Ids are different");
    }

    return jsonResult;
  }

  /**
   * One of the calls that may use plain HTTP while no client certificate is held.
   */
  public JSONObject pair() throws Exception
  {
    String method = BJE_MOBILE_PID + "/pair";
    Object[] params = new Object[]{deviceId};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(true);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  /**
   * In secured mode this builds a PKCS#10 request for the key pair and device id, saves it, and
   * sends it Base64-encoded together with the pin. The reply's result is decoded as a Base64
   * certificate, which sets up the TLS factory and is saved to Commands.cerStorage. Unsecured, an
   * empty string is sent in place of the request. Afterwards clientCertificate is set, so every
   * later call goes to the secured URL.
   */
  public JSONObject certificate(String pin) throws Exception
  {
    String method = BJE_MOBILE_PID + "/certificate";

    String pkcs10Encoded = "";

    if(isSecured)
    {
      PKCS10CertificationRequest pkcs10SendRequest = SecurityHandler.generatePKCS10CertificationRequest(keyPair, deviceId);
      SecurityHandler.savePKCS10CertificationRequest(pkcs10SendRequest, deviceId);

      byte[] pkcs10RequestBytes = pkcs10SendRequest.getEncoded();
      pkcs10Encoded = new String(Base64.encode(pkcs10RequestBytes));
    }

    Object[] params = new Object[]{pin, pkcs10Encoded};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(true);

    JSONObject json = sendJSONRequest(conn, jsonRequest, "POST");

    if(isSecured)
    {
      String certBase64Encoded = (String)json.get("result");
      // The certificate and factory are set before the save, so a failed save, which is only
      // printed, still leaves the connection using the new certificate.
      clientCertificate = decodeCertificate(certBase64Encoded);
      initSSLSocketFactory(clientCertificate);
      try
      {
        saveCertificateToFile(clientCertificate, new File(Commands.cerStorage, deviceId + ".cer"));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return json;
  }


  /**
   * Like the other calls that pass false, this uses the secured URL whenever secured mode is on,
   * even if no certificate is loaded yet.
   */
  public JSONObject getAllConfigs() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getAllConfigs";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getTypes() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getTypes";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getConfigsTimestamps() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getConfigsTimestamps";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getConfigs(String LDAPFilter) throws Exception
  {
    String method = BJE_MOBILE_PID + "/getConfigs";
    Object[] params = new Object[]{LDAPFilter};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getGAValues() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getGAValues";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getDPValues() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getDPValues";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getUserLanguages() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getUserLanguages";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getAllLocalizations(String language) throws Exception
  {
    String method = BJE_MOBILE_PID + "/getAllLocalizations";
    Object[] params = new Object[]{language};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject unregister() throws Exception
  {
    String method = BJE_MOBILE_PID + "/unregister";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject cloudRegister(String user, String pass) throws Exception
  {
    String method = BJE_MOBILE_PID + "/cRegister";
    Object[] params = new Object[]{user, pass};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject cloudUnregister(String user, String pass) throws Exception
  {
    String method = BJE_MOBILE_PID + "/cUnregister";
    Object[] params = new Object[]{user, pass};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject cloudStatus() throws Exception
  {
    String method = BJE_MOBILE_PID + "/cStatus";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  /**
   * Sends one object per address that maps the address to its value bytes; values must have at
   * least as many entries as addresses. With a single address the object goes as the bare params
   * value, as createJSONRequest does for any single parameter.
   */
  public JSONObject sendGAValue(String [] addresses, String values[]) throws Exception
  {
    String method = BJE_MOBILE_PID + "/sendGAValue";

    Object[] params = new Object[addresses.length];
    for(int i=0;i<addresses.length;i++)
    {
      String knxAddress = addresses[i];
      List arr = parseByteArray(values[i]);

      JSONObject jsonObject = new JSONObject().put(knxAddress, arr);
      params[i] = jsonObject;
    }

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    debug(jsonTree(new StringBuffer(), jsonRequest, "  ").toString());

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  /**
   * Parses comma-separated signed decimal bytes, e.g. "1,-2,127" gives [1, -2, 127], while an
   * empty string gives [0]. Byte.parseByte throws on values outside -128..127 or on surrounding
   * spaces.
   */
  private ArrayList parseByteArray(String param)
  {
    ArrayList list = new ArrayList();
    if(param.length() == 0)
    {
      list.add(new Byte((byte)0));
      return list;
    }

    String bytes[] = param.split(",");
    for(int i=0;i<bytes.length;i++)
    {
      list.add(new Byte(Byte.parseByte(bytes[i])));
    }
    return list;
  }

  /**
   * maxWaitTime is sent as the single bare parameter.
   */
  public JSONObject eventsChannel(int maxWaitTime) throws Exception
  {
    String method = BJE_MOBILE_PID + "/eventsChannel";

    Object[] params = new Object[]{new Integer(maxWaitTime)};

    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(false);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  /**
   * Generic call that takes a full method name; it allows plain HTTP while no certificate is held.
   */
  public JSONObject jsonRequest(String method, Object[] params) throws Exception
  {  
    JSONObject jsonRequest = createJSONRequest(method, params, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(true);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject getInfo() throws Exception
  {
    String method = BJE_MOBILE_PID + "/getInfo";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(true);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  public JSONObject keepAlive() throws Exception
  {
    String method = BJE_MOBILE_PID + "/keepAlive";

    JSONObject jsonRequest = createJSONRequest(method, null, JSON_REQUEST_ID);

    HttpURLConnection conn = initConnection(true);

    JSONObject result = sendJSONRequest(conn, jsonRequest, "POST");

    return result;
  }

  /**
   * Secured mode uses HTTPS unless allowNotSecure is true and no client certificate is held. For
   * example, before certificate succeeds, pair goes over HTTP while getAllConfigs goes over HTTPS.
   */
  private HttpURLConnection initConnection(boolean allowNotSecure) throws Exception
  {
    HttpURLConnection conn = null;
    if(!isSecured)
    {
      conn = getUrlConnection(new URL(mainUrlPlain));
    }
    else if(allowNotSecure && clientCertificate == null)
    {
      conn = getUrlConnection(new URL(mainUrlPlain));
    }
    else
    {
      conn = getUrlConnection(new URL(mainUrlSecured));
    }

    return conn;
  }

  /**
   * Renders JSON as an indented text tree: each object key and array index sits on its own line,
   * with its value two spaces deeper, and leaves are printed as value plus class name. Appends to
   * the caller's buffer and returns it, using CRLF line ends.
   */
  public static StringBuffer jsonTree(StringBuffer sb, Object obj, String offset) throws Exception
  {
    String newOffset = offset + "  ";
    if(obj instanceof JSONObject)
    {
      JSONObject json = (JSONObject)obj;
      Iterator iter = json.keys();
      String key = null;
      Object value = null;
      while(iter.hasNext())
      {
        key = (String)iter.next();
        value = json.get(key);
        sb.append(offset + key).append("\r\n");
        jsonTree(sb, value, newOffset);
      }
    }
    else if(obj instanceof JSONArray)
    {
      JSONArray json = (JSONArray)obj;
      Object value = null;
      for(int i=0;i<json.length();i++)
      {
        value = json.get(i);
        sb.append(offset + i).append("\r\n");
        jsonTree(sb, value, newOffset);
      }
    }
    else if(obj != null)
    {
      sb.append(offset + obj + " {" + obj.getClass().getName() + "}").append("\r\n");
    }
    else
    {
      sb.append(offset + obj + " {null}").append("\r\n");
    }

    return sb;
  }

  private void debug(String msg)
  {
    // Boolean.getBoolean reads a system property, so output appears only when run with
    // -Dcp.mobiletool.json.debug=true.
    if(Boolean.getBoolean("cp.mobiletool.json.debug"))
    {
      System.out.println("[json] " + msg);
    }
  }

  /* Test main */
  public static void main(String[] args)
  {
    // The BouncyCastle provider is registered before any key or certificate work.
    Security.addProvider(new BouncyCastleProvider());

    JSONConnection conn = null;
    boolean isSecured = true;
    String host = "device.example";
    String deviceId = ".asdfg12345";
    
    try
    {
      KeyPair keyPair = SecurityHandler.initKeyPair(false);

      conn = new JSONConnection(host, 80, 443, isSecured, deviceId);
      // setKeyPair is also the step that loads an existing certificate from Commands.cerStorage.
      conn.setKeyPair(keyPair);

      conn.getInfo();

      Thread.sleep(3000);

      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      br.close();

      // A null pin is passed; once this succeeds, every later call uses the secured URL.
      conn.certificate(null);

      Thread.sleep(3000);

      conn.getConfigsTimestamps();

      Thread.sleep(3000);

      conn.getGAValues();

      Thread.sleep(3000);

      conn.getUserLanguages();

      Thread.sleep(3000);

      conn.eventsChannel(1);
    }
    catch(Exception e)
    {
      System.out.println("ERROR: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
