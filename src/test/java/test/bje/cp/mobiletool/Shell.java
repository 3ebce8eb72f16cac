package test.bje.cp.mobiletool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Types command lines into Commands as the command shell does, and keeps all that is printed
 * (the commands' stream, standard output and the debug output) to be read back.
 */
class Shell {

    /**
     * Everything printed since this class loaded; marks are byte offsets into it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // Registered once per JVM, before any Commands is made, as the bundle's Activator does
        // inside the framework.
        Security.addProvider(new BouncyCastleProvider());
        // Every write also reaches the real console; auto-flush is on.
        System.setOut(new PrintStream(new TeeStream(System.out), true));
    }

    /** Starts the tool as the framework does, the BouncyCastle provider registered. */
    static Commands start() throws Exception {
        return new Commands();
    }

    /** Runs one line and answers what was printed while it ran. */
    static String type(Commands commands, String line) {
        int from = printed();
        // Split on single spaces, so two spaces in a row give an empty word.
        String[] words = line.split(" ");
        commands.executeCommand(words[0], Arrays.copyOfRange(words, 1, words.length), System.out);
        return since(from);
    }

    /**
     * Takes the same lock as TeeStream, so a mark never falls in the middle of a write.
     */
    static synchronized int printed() {
        return printed.size();
    }

    static synchronized String since(int from) {
        return new String(printed.toByteArray()).substring(from);
    }

    /** Waits until the text is printed after the mark, and answers what was printed since. */
    static String waitFor(int from, String text, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!since(from).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not printed in " + seconds + "s: " + text + "\n" + since(from));
            }
            // Polls every 50 ms, since output from background loops arrives on other threads.
            Thread.sleep(50);
        }
        return since(from);
    }

    private static class TeeStream extends java.io.OutputStream {
        private final PrintStream console;

        TeeStream(PrintStream console) {
            this.console = console;
        }

        public void write(int b) {
            // Only the buffer is written under the lock; the console write stays outside it.
            synchronized (Shell.class) {
                printed.write(b);
            }
            console.write(b);
        }

        public void write(byte[] b, int off, int len) {
            synchronized (Shell.class) {
                printed.write(b, off, len);
            }
            console.write(b, off, len);
        }
    }
}
