/*
 * Command-line test that connects in secured mode using four arguments (host, plain port, secured
 * port, device id), loads the key and certificate from the working directory, and prints the reply
 * to getAllConfigs.
 */
package test.bje.cp.mobiletool;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RemoteTestClient
{
  /* Test main */
  public static void main(String[] args)
  {
    if(args.length != 4)
    {
      throw new IllegalArgumentException("Invalid arguments");
    }

    Security.addProvider(new BouncyCastleProvider());

    boolean isSecured = true;
    String host = args[0];
    int pp = Integer.parseInt(args[1]);
    int ps = Integer.parseInt(args[2]);
    String deviceId = args[3];

    System.out.println("Host: " + host + " pp: " + pp + " ps: " + ps + " ID: " + deviceId);

    JSONConnection conn = null;
    Object jsonResponse = null;
    
    try
    {
      conn = new JSONConnection(host, pp, ps, isSecured, deviceId);

      // initTest must run before any request so that the key pair and any certificate are loaded.
      conn.initTest();

      jsonResponse = conn.getAllConfigs();

      System.out.println(jsonResponse);
    }
    catch(Exception e)
    {
      System.out.println("ERROR: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
