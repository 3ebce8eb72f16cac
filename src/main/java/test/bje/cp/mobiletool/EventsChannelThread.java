package test.bje.cp.mobiletool;

import java.io.PrintStream;

public class EventsChannelThread
    implements Runnable {

    private volatile boolean running = false;
    private Commands comm = null;
    private String[] params = null;
    private PrintStream out = null;
    private volatile Thread thr = null;

    public EventsChannelThread(Commands comm) {
        this.comm = comm;
    }

    public synchronized void setParams(String[] params) {
        this.params = params;
    }

    public synchronized void setOut(PrintStream out) {
        this.out = out;
    }

    public void startRunning() {
        if (running)
            return;

        thr = new Thread(this, "EventsChannelThread");
        running = true;
        thr.start();
    }

    public void stopRunning() {
        if (!running)
            return;

        // Only clears the flag; the thread exits after the current eventsChannel call returns.
        running = false;
    }

    public void run() {
        // Loops eventsChannel until stopRunning clears the flag, a call throws, or a new start has
        // replaced this thread; params and out are read each pass, so setter changes apply on the
        // next call.
        while (running && thr == Thread.currentThread()) {
            try {
                comm.eventsChannel(params, out);
            }
            catch(Exception e) {
                System.out.println("[" + thr.getName() + "] error: " + e.getMessage());
                running = false;
            }
        }
        
        System.out.println("[" + thr.getName() + "] ended");
    }

}
