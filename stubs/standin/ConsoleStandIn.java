/*
 * Stand-in for the command framework's shell, which is not rebuilt here. It starts an embedded
 * OSGi framework (Apache Felix), with the command framework API and the libraries of this class
 * path exported by the system bundle, installs and starts the bundle jar, and hands each line
 * read from standard input to the PluggableCommands service of its group: "bjemc.connect ..."
 * or "connect ...". "help" lists the groups and their commands; "exit", or the end of input,
 * stops the framework.
 *
 *   java standin.ConsoleStandIn [bundle jar]    (default target/mobiletool.jar)
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

public class ConsoleStandIn {

    private static final String BOUNCYCASTLE = "asn1 asn1.pkcs asn1.x500 asn1.x500.style asn1.x509 cert cert.jcajce"
            + " jce jce.provider openssl openssl.jcajce util.encoders util.io.pem";

    /** Starts the framework, its cache beside the jar, and the bundle in it. */
    public static Framework start(File jar) throws Exception {
        StringBuilder packages = new StringBuilder("com.prosyst.util.pcommands,org.json;version=20260814.0");
        for (String name : BOUNCYCASTLE.split(" ")) {
            packages.append(",org.bouncycastle.").append(name).append(";version=1.87");
        }
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, packages.toString());
        config.put(Constants.FRAMEWORK_STORAGE, new File(jar.getAbsoluteFile().getParentFile(), "felix-cache").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        framework.getBundleContext().installBundle(jar.toURI().toString()).start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        Framework framework = start(new File(args.length > 0 ? args[0] : "target/mobiletool.jar"));
        BundleContext context = framework.getBundleContext();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("exit"); System.out.print("> ")) {
            String[] words = line.trim().split("\\s+");
            String command = words[0];
            String group = null;
            if (command.indexOf('.') > 0) {
                group = command.substring(0, command.indexOf('.'));
                command = command.substring(command.indexOf('.') + 1);
            }
            for (ServiceReference<PluggableCommands> reference : context.getServiceReferences(PluggableCommands.class, null)) {
                PluggableCommands commands = context.getService(reference);
                if (command.equals("help")) {
                    help(commands);
                }
                else if (!command.isEmpty() && (group == null || group.equals(commands.getGroupName()))) {
                    commands.executeCommand(command, Arrays.copyOfRange(words, 1, words.length), System.out);
                    break;
                }
            }
        }
        framework.stop();
        framework.waitForStop(10000);
    }

    private static void help(PluggableCommands commands) {
        System.out.println(commands.getGroupName() + ": " + commands.getGroupHelpMessage());
        for (CommandInfo info : commands.getCommandsInfo()) {
            System.out.println("  " + String.join("|", info.getNames()) + "  " + info.getHelp());
            for (int i = 0; i + 1 < info.getParams().length; i += 2) {
                System.out.println("      " + info.getParams()[i] + ": " + info.getParams()[i + 1]);
            }
        }
    }
}
