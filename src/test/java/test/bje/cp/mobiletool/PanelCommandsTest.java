/*
 * Drives Commands through Shell against a panel server that is started once for the class and
 * whose state is shared by all the tests. That state covers group-address values, queued events,
 * pairings and the cloud user. Each test gets a fresh Commands that connect() has already
 * connected over the plain port. The assertions match printed text: lines end in "\r\n", each
 * nesting level indents two more spaces, and scalar values are followed by their Java class in
 * braces.
 */
package test.bje.cp.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.PanelStandIn;

public class PanelCommandsTest {

    /**
     * The printed form of a boolean true result, with the key at two spaces and the value at four;
     * FALSE is the same layout with false.
     */
    private static final String TRUE = "  result\r\n    true {java.lang.Boolean}";
    private static final String FALSE = "  result\r\n    false {java.lang.Boolean}";
    private static PanelStandIn panel;
    private Commands commands;

    @BeforeClass
    public static void startPanel() throws Exception {
        System.setProperty("cp.mobiletool.json.debug", "true");
        System.setProperty("cp.mobiletool.http.debug", "true");
        // Port 0 lets the system choose free ports; plainPort and securedPort read back the ports
        // that were chosen.
        panel = new PanelStandIn(0, 0);
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop();
    }

    static String connectWords() {
        // Shared by connect and by the test and startclient commands, which take the same
        // connection words.
        return "-h localhost -pp " + panel.plainPort() + " -ps " + panel.securedPort() + " -id device-p -s false";
    }

    @Before
    public void connect() throws Exception {
        commands = Shell.start();
        // If the ping fails here, every test fails before its own body runs.
        assertTrue(Shell.type(commands, "connect " + connectWords()).contains("Ping response code: 200"));
    }

    @Test
    public void connectAndDisconnect() {
        assertTrue(Shell.type(commands, "disconnect").contains("Connection disconnected"));
        // A second disconnect finds no connection. A connect that is missing its words is rejected
        // and leaves no connection, so info then reports the error.
        assertTrue(Shell.type(commands, "disconnect").contains("Connection not created"));
        assertTrue(Shell.type(commands, "connect -h localhost").contains("Error: Missing required argument"));
        assertTrue(Shell.type(commands, "info").contains("Error: No connection established"));
    }

    @Test
    public void configurations() {
        String all = Shell.type(commands, "all");
        assertTrue(all, all.contains("light.kitchen") && all.contains("thermostat.hall"));
        assertTrue(Shell.type(commands, "getTypes").contains("    2\r\n      thermostat"));
        assertTrue(Shell.type(commands, "timestamps").contains("light.living\r\n      1767229200000"));
        // The panel matches this filter against each configuration's properties merged with its
        // id, type and name fields. For example, (type=light) matches light.kitchen and
        // light.living by their type field but not blind.living.
        String living = Shell.type(commands, "configs (room=living)");
        assertTrue(living, living.contains("blind.living") && !living.contains("light.kitchen"));
        String lights = Shell.type(commands, "configs (type=light)");
        assertTrue(lights, lights.contains("light.kitchen") && lights.contains("light.living") && !lights.contains("blind.living"));
        assertTrue(Shell.type(commands, "configs").contains("Error: Missing required argument"));
    }

    @Test
    public void groupAddressAndDatapointValues() {
        // sendGA takes address and value pairs, and a value may be a comma list: 2/2/2 gets [7,
        // 99] and 2/2/3 gets [1], both in one request. getGA prints list items under their indices
        // 0 and 1.
        assertTrue(Shell.type(commands, "sendGA 2/2/2 7,99 2/2/3 1").contains(TRUE));
        String values = Shell.type(commands, "getGA");
        assertTrue(values, values.contains("2/2/2\r\n      0\r\n        7 {java.lang.Integer}\r\n      1\r\n        99"));
        assertTrue(values, values.contains("2/2/3\r\n      0\r\n        1 {"));
        // An address without its value word leaves the pair incomplete and is reported, not sent.
        assertTrue(Shell.type(commands, "sendGA 2/2/2").contains("Error: Missing parameter"));
        assertTrue(Shell.type(commands, "getDP").contains("hall.temperature\r\n      21.5"));
    }

    @Test
    public void eventsChannel() throws Exception {
        // Each sent value is also queued as an event on the panel, so the events call that follows
        // finds 4/4/4 already waiting.
        Shell.type(commands, "sendGA 4/4/4 5");
        assertTrue(Shell.type(commands, "events 1").contains("4/4/4"));
        assertTrue(Shell.type(commands, "events").contains("Error: Missing required argument"));

        // Marks the printed length so that waitFor only looks at output from the events loop
        // printed after this point.
        int from = Shell.printed();
        Shell.type(commands, "start 1");
        Shell.type(commands, "sendGA 5/5/5 9");
        // The started loop prints asynchronously, so the test polls for up to 10 seconds instead
        // of reading the output of type.
        Shell.waitFor(from, "\n      5/5/5", 10);
        Shell.type(commands, "stop");
        // started again while the stopped loop still waits: that loop ends, the new one goes on
        Shell.type(commands, "start 1");
        Shell.waitFor(from, "[EventsChannelThread] ended", 10);
        // The mark moves past the first "ended" line, so the next wait can only be met by the
        // second loop ending.
        from = Shell.printed();
        Shell.type(commands, "sendGA 6/6/6 3");
        Shell.waitFor(from, "\n      6/6/6", 10);
        Shell.type(commands, "stop");
        Shell.waitFor(from, "[EventsChannelThread] ended", 10);
    }

    @Test
    public void languagesAndLocalizations() {
        assertTrue(Shell.type(commands, "langs").contains("    1\r\n      de {"));
        String all = Shell.type(commands, "locals");
        assertTrue(all, all.contains("Licht") && all.contains("Light"));
        String english = Shell.type(commands, "locals en");
        assertTrue(english, english.contains("Light") && !english.contains("Licht"));
    }

    @Test
    public void pairingHoldsInTheSessionTheServerSets() {
        String paired = Shell.type(commands, "pair");
        // The id runs from just after "[session] " (10 characters) to the end of that line; "null"
        // would mean no session was taken from the answers.
        String session = paired.substring(paired.indexOf("[session] ") + 10).split("\r\n")[0];
        assertTrue(paired, paired.contains(TRUE) && !session.equals("null"));
        assertTrue(Shell.type(commands, "alive").contains(TRUE));
        String unregistered = Shell.type(commands, "unregister");
        // The panel keys pairings by the session cookie, so unregister answers true only if the
        // client sent the same session that pair used.
        assertTrue(unregistered, unregistered.contains("Session: " + session) && unregistered.contains(TRUE));
    }

    @Test
    public void cloudRegistration() throws Exception {
        assertTrue(Shell.type(commands, "cRegister user1 secret").contains(TRUE));
        assertTrue(Shell.type(commands, "cStatus").contains("registered\r\n      true {java.lang.Boolean}\r\n    user\r\n      user1"));
        // A wrong password answers false and leaves the registration in place, which is why the
        // next call with the right one still answers true.
        assertTrue(Shell.type(commands, "cUnregister user1 wrong").contains(FALSE));
        assertTrue(Shell.type(commands, "cUnregister user1 secret").contains(TRUE));
        assertTrue(Shell.type(commands, "cStatus").contains("registered\r\n      false"));

        // Called directly on JSONConnection, so the name "Jürgen" has to survive the request and
        // answer encodings unchanged.
        JSONConnection connection = new JSONConnection("localhost", panel.plainPort(), panel.securedPort(), false, "device-p");
        connection.cloudRegister("J\u00fcrgen", "secret");
        assertEquals("J\u00fcrgen", connection.cloudStatus().getJSONObject("result").getString("user"));
    }

    @Test
    public void infoAndKeepAlive() {
        assertTrue(Shell.type(commands, "info").contains("panel stand-in"));
        assertTrue(Shell.type(commands, "alive").contains(TRUE));
    }

    @Test
    public void anAnswerWithANullErrorIsAResult() throws Exception {
        // A separate server on a free loopback port answers every request with the same body,
        // whose error member is an explicit JSON null.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"id\":10,\"result\":true,\"error\":null}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            // Both ports are the same because security is off and only the plain port is used.
            assertTrue(new JSONConnection("localhost", port, port, false, "device-p").keepAlive().getBoolean("result"));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void jsonSendsTheWordsAfterTheMethod() {
        String german = Shell.type(commands, "json com.bje.cp.sys.mobile.ConnectionManager/getAllLocalizations de");
        // The word after the method becomes the params member, so only the German localization is
        // returned.
        assertTrue(german, german.contains("  params\r\n    de {") && german.contains("Licht") && !german.contains("Light"));
        String unknown = Shell.type(commands, "json com.bje.cp.sys.mobile.ConnectionManager/nothing");
        // The panel answers an unknown method with a JSON-RPC error, and its message is printed.
        assertTrue(unknown, unknown.contains("Method not found"));
    }

    @Test
    public void testLoopRunsRoundsUntilStopped() throws Exception {
        int from = Shell.printed();
        Shell.type(commands, "test " + connectWords());
        // The panel logs each method it receives to standard output, which Shell captures, so this
        // line shows that a round has reached the panel.
        Shell.waitFor(from, "getAllConfigs", 20);
        Shell.type(commands, "stoptest");
        assertTrue(Shell.waitFor(from, "STOP TESTING", 30).contains("light.kitchen"));
    }

    @Test
    public void testClientRunsUntilStopped() throws Exception {
        int from = Shell.printed();
        Shell.type(commands, "startclient " + connectWords());
        Shell.waitFor(from, "getAllConfigs", 20);
        Shell.type(commands, "stopclient");
        // stopclient ends the events side first; the test side prints STOP TESTING afterwards, and
        // the configuration text shows that a round completed.
        Shell.waitFor(from, "STOP EVENTS", 30);
        assertTrue(Shell.waitFor(from, "STOP TESTING", 30).contains("light.kitchen"));
    }
}
