package test.bje.cp.mobiletool;

import com.prosyst.util.pcommands.PluggableCommands;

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
        // The service is registered under the PluggableCommands interface name.
        reg = bc.registerService(PluggableCommands.class.getName(), new Commands(), props);

    }

    public void stop(BundleContext bc) throws Exception {
        reg.unregister();
    }
}
