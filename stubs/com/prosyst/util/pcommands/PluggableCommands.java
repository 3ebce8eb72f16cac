/*
 * Stand-in for the command framework's API, which no registry serves: the interface a group
 * of shell commands registers as an OSGi service. Only the members the bundle calls.
 */
package com.prosyst.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

    void executeCommand(String command, String[] params, PrintStream out);

    CommandInfo[] getCommandsInfo();

    String getGroupHelpMessage();

    String getGroupName();
}
