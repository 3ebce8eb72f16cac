/*
 * Starts an OSGi framework with mobiletool.jar installed and started, then checks that the bundle
 * is active and has registered a PluggableCommands service for group "bjemc". After the bundle
 * stops, no such service remains.
 */
package test.bje.cp.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import com.prosyst.util.pcommands.PluggableCommands;

import standin.ConsoleStandIn;

public class BundleIT {

    @Test
    public void activatorRegistersTheCommandGroupUntilStopped() throws Exception {
        // no saved key: the bundle makes one, with the provider its Activator registers
        new File(".mc-certs", "keypair.key").delete();
        Framework framework = ConsoleStandIn.start(new File("mobiletool.jar"));
        try {
            BundleContext context = framework.getBundleContext();
            // Index 1 assumes the jar is the only bundle installed after the system bundle.
            Bundle bundle = context.getBundles()[1];
            assertEquals(Bundle.ACTIVE, bundle.getState());
            ServiceReference<PluggableCommands> reference = context.getServiceReference(PluggableCommands.class);
            assertEquals(bundle, reference.getBundle());
            assertEquals("bjemc", context.getService(reference).getGroupName());

            bundle.stop();
            // OSGi unregisters a bundle's services when the bundle stops, so null here also shows
            // that no other bundle offers this interface.
            assertNull(context.getServiceReference(PluggableCommands.class));
        }
        finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
