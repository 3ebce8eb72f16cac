/*
 * Load-test client that drives one JSONConnection from two threads: the main loop calls four
 * request methods with a one-second pause after each and prints the average time every 20 rounds,
 * while EventsThread calls eventsChannel(5) in a loop and prints each call's duration. open parses
 * flag/value options, builds the connection, hands it the key pair and starts both threads; close
 * clears the running flags so each loop ends after its current pass.
 */
package test.bje.cp.mobiletool;

import java.security.KeyPair;

public class TestClient implements Runnable {

	public class EventsThread implements Runnable {
		/**
		 * Volatile so the flag cleared by close on another thread is seen by run's loop.
		 */
		private volatile boolean running;

		public EventsThread() {

		}

		public void open() {
			running = true;
			new Thread(this, "MobileTestClientEvents").start();
		}

		public void close() {
			running = false;

		}

		public void run() {
			System.out.println("START EVENTS");
			while (running) {

				long t1 = System.currentTimeMillis();
				try {
					// Exceptions are printed and the loop goes on, so a failing call is retried at
					// once with no pause.
					conn.eventsChannel(5);
				} catch (Exception e) {
					e.printStackTrace();
				}
				long t2 = System.currentTimeMillis();
				System.out.println("EVENTS: " + (t2 - t1));
			}

			System.out.println("STOP EVENTS");
		}

	}

	private JSONConnection conn = null;
	private KeyPair keyPair;
	private String[] params;

	private volatile boolean running;
	private EventsThread eventsThread;

	public TestClient(String[] params, KeyPair keyPair) {

		this.params = params;
		this.keyPair = keyPair;

	}

	/**
	 * A second open while running returns without effect. Options: -id is required, -h defaults to
	 * localhost, -pp and -ps default to 80 and 443, and -s defaults to true; "-id dev1 -s false"
	 * builds a connection to localhost with ports 80 and 443 and secured false.
	 */
	public void open() throws Exception {
		if (running) {
			System.out.println("ALREADY RUNNING");
			return;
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

		// iniciar JSONConnection

		if (host == null)
			host = "localhost";
		
		if(securedPort!=null)
			portSecured =Integer.parseInt(securedPort);
		
		if(plainPort!=null)
			portPlain =Integer.parseInt(plainPort);

		boolean secured = true;
		if (isSecured != null) {
			// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
			secured = Boolean.valueOf(isSecured);
		}

		System.out.println("Create JSONConnection: " + host+" "+portPlain+" "+portSecured+" "+deviceId);
		conn = new JSONConnection(host, portPlain, portSecured, secured,deviceId);

		conn.setKeyPair(keyPair);

		running = true;
		new Thread(this, "MobileTestClient").start();

		eventsThread = new EventsThread();
		eventsThread.open();

	}

	public void close() {
		running = false;

		if (eventsThread != null) {
			eventsThread.close();
		}
	}

	public void run() {
		System.out.println("START TESTING");
		long t1, t2;
		// rtime sums only the measured call times, not the sleeps, so the printed average is
		// request time per round of four calls: at 50 ms per call a round adds 200, and 4000/20
		// prints 200.
		long rtime = 0;
		long counter = 0;
		while (running) {
			try {
				/*
				 * Simulate typical interaction with server
				 */
				// Get timestamps
				t1 = System.currentTimeMillis();
				conn.getConfigsTimestamps();
				t2 = System.currentTimeMillis();
				rtime += (t2 - t1);
				Thread.sleep(1000);

				// get all Configs
				t1 = System.currentTimeMillis();
				conn.getAllConfigs();
				t2 = System.currentTimeMillis();
				rtime += (t2 - t1);
				Thread.sleep(1000);

				t1 = System.currentTimeMillis();
				conn.getGAValues();
				t2 = System.currentTimeMillis();
				rtime += (t2 - t1);
				Thread.sleep(1000);
				
				
				t1 = System.currentTimeMillis();
				conn.getDPValues();
				t2 = System.currentTimeMillis();
				rtime += (t2 - t1);
				Thread.sleep(1000);
			} catch (Exception e) {
				// A failing call skips the rest of that round, yet the round still counts toward
				// the average.
				e.printStackTrace();

			}
			++counter;
			if (counter == 20) {
				System.out.println("==================================");
				System.out.println("Requests avg: " + rtime / counter);
				rtime = 0;
				counter = 0;

			}
		}

		System.out.println("STOP TESTING");
		if (counter > 0)
			System.out.println("Requests avg: " + rtime / counter);
	}

	/**
	 * Matches the flag case-insensitively and returns the next element; the first match wins, and
	 * a flag that is absent or last gives null.
	 */
	private String getParam(String[] params, String p) {
		for (int i = 0; i < params.length; i++) {
			if (params[i].equalsIgnoreCase(p)) {
				if (i + 1 < params.length) {
					return params[i + 1];
				} else {
					return null;
				}
			}
		}
		return null;
	}

}
