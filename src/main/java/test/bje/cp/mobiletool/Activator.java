package test.bje.cp.mobiletool;

import java.security.Security;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator
    implements BundleActivator {

    private ServiceRegistration reg = null;

    public void start(BundleContext bc) throws Exception {
        // The key and certificate work needs the BouncyCastle provider, which each main registers
        // itself.
        Security.addProvider(new BouncyCastleProvider());
        Hashtable props = new Hashtable();
        // The service is registered under the PluggableCommands class name, loaded by name once
        // and cached in a static field on first start.
        reg = bc.registerService(pluggableCommandsClass == null ? (pluggableCommandsClass = loadClass("com.prosyst.util.pcommands.PluggableCommands")).getName() : pluggableCommandsClass.getName(), new Commands(), props);

    }

    public void stop(BundleContext bc) throws Exception {
        reg.unregister();
    }

    static Class pluggableCommandsClass;

    static Class loadClass(String className) {

        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            // Rethrown as an Error so a missing command framework fails bundle start rather than
            // needing a checked catch.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
