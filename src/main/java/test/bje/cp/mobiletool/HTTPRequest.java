/*
 * Sends JSON requests over a caller-supplied HttpURLConnection and returns the response body
 * together with any JSESSIONID the server sets. request sets headers and the method, attaches a
 * prior session id as a cookie, connects, writes POST data as UTF-8, then reads the status code
 * and scans the response headers for set-cookie. Only on status 200 does it read the body, and it
 * disconnects afterwards. The returned session id can be passed into the next request call to stay
 * in the same session. ping only connects and prints the status code, and debug output reaches
 * stdout only when the cp.mobiletool.http.debug system property is true.
 */
package test.bje.cp.mobiletool;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

public class HTTPRequest {

    /**
     * Cookie name used both for the outgoing Cookie header and for picking the session cookie out
     * of set-cookie values.
     */
    private static final String JSESSIONID = "JSESSIONID";

    /**
     * 
     * @param conn
     * @throws Exception
     */
    public static void ping(HttpURLConnection conn) throws Exception {
        
        conn.connect();
        int code = conn.getResponseCode();
        System.out.println("Ping response code: " + code);

    }

    /**
     * 
     * @param conn
     * @param method
     * @param data
     * @param sessionId
     * @return response, sessionId
     * @throws Exception
     */
    protected static String[] request(HttpURLConnection conn, String method, String data, String sessionId) throws Exception {

        conn.setRequestProperty("connection", "keep-alive");
        // setRequestProperty replaces an earlier value for the same key, so the request goes out
        // with connection: close.
        conn.setRequestProperty("connection", "close");
        conn.setRequestProperty("content-type", "application/json");
        conn.setRequestProperty("User-Agent", "BJE-MC");

        // set method
        conn.setRequestMethod(method);
        
        // debug
        StringBuffer buff = new StringBuffer();
        buff.append("HTTP Request: ").append(conn).append("\r\n");
        buff.append("Session: ").append(sessionId).append("\r\n");
        buff.append("Method: ").append(method).append("\r\n");
        if (method.equalsIgnoreCase("POST") && (data != null)) {
            buff.append("Data: ").append(data).append("\r\n");
        }
        debug(buff.toString());
        
        // has session id
        if (sessionId != null) {
            // With a null sessionId no Cookie header is sent, so the server sees a request without
            // a session.
            conn.setRequestProperty("Cookie", JSESSIONID + '=' + sessionId);
        }
        
        // authorization (computed but never sent)
        String credentialsEnc = new String(Base64.encode("admin:admin".getBytes()));
        String authEnc = "Basic " + credentialsEnc; 
        
        // connect
        conn.setDoOutput(true);
        // setDoOutput must be set before connect; the connection refuses it once connected.
        conn.connect();
        
        // send data
        if (method.equalsIgnoreCase("POST") && (data != null)) {
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(conn.getOutputStream());
                out.write(data.getBytes("UTF-8"));
                out.flush();
            }
            catch(Exception e) {
                // The wrapped exception keeps only the message of the original failure, not its
                // stack.
                throw new Exception("Request to " + conn + " failed sending data. Message: " + e.getMessage());
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch(Exception _ee) {
                    }
                }
            }
        }
        
        // response code
        int responseCode = conn.getResponseCode();
        
        debug("Response code: " + responseCode);
        
        
        // response headers
        Map headers = new HashMap();
        Collection coll = null;
        // The headers map keeps one value per name, the last one getHeaderField returns, while
        // coll keeps the full list of set-cookie values.
        for (Iterator iter = conn.getHeaderFields().keySet().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = conn.getHeaderField(key);
            if ("set-cookie".equalsIgnoreCase(key)) {
                coll = (Collection)conn.getHeaderFields().get(key);
            }
            
            // The status line appears under a null key and is left out of the map.
            if (key != null && value != null) {
                String header = key.toLowerCase();
                headers.put(header, value);
            }
        }
        debug("Response headers: " + headers);
        
        // response session id, from the set-cookie header found above whatever its casing
        String[] cookies = null;
        if (coll != null) {
            cookies = (String[])coll.toArray(new String[0]);
        }
        
        String sessionIdNew = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // Only the first JSESSIONID cookie is used; for "JSESSIONID=ab12; Path=/" the
                // value starts after '=' at index 11 and ends at ';' at index 15, giving "ab12".
                if (cookies[i].startsWith(JSESSIONID)) {
                    // cookie without attributes has no ';'
                    int end = cookies[i].indexOf(";");
                    if (end < 0) {
                        end = cookies[i].length();
                    }
                    sessionIdNew = cookies[i].substring(cookies[i].indexOf("=") + 1, end);
                    break;
                }
            }
        }
        
        // Any status other than 200 throws here, after the cookie scan and before the body is
        // read, so no session id is returned.
        if (responseCode != 200) {
            throw new Exception("HTTP Response code: " + responseCode);
        }
            
        BufferedReader in = null;
        StringBuffer response = null;
        try {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            response = new StringBuffer();
            // Reads char by char as UTF-8, the charset of JSON; the connection is disconnected
            // in the finally block whatever happens.
            int b;
            while ((b = in.read()) != -1)
                response.append((char)b);
        }    
        catch(Exception e) {
            throw new Exception("Request to " + conn + " failed reading data. Message: " + e.getMessage());
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch(Exception _ee) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        } 
        
        buff = new StringBuffer();
        buff.append("[session] ").append(sessionIdNew);
        buff.append("\r\n").append(response.toString());
        
        
        debug(buff.toString());
        // Element 0 is the body and element 1 the new session id, which is null when the response
        // set no JSESSIONID cookie.
        String[] result = new String[] { response.toString(), sessionIdNew };
        
        return result;
    }
    
    // debug
    private static void debug(String msg) {
        
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("cp.mobiletool.http.debug")) 
            System.out.println("[http] " + msg);
    }
    
    private static void dumpHeaders(HttpURLConnection conn) {
        
        System.out.println("---HEADERS---");
        // Walks the key and value iterators of the header map side by side, printing each header
        // name with its list of values.
        for (Iterator keys = conn.getHeaderFields().keySet().iterator(), values = conn.getHeaderFields().values().iterator(); keys.hasNext() || values.hasNext();) {
            System.out.println(keys.next() + ": " + values.next());
        }
        System.out.println("-------------");
    }


    public static void main(String[] args) {

    }

}
