/*
 * Stand-in for the command framework's API, which no registry serves: one command's names,
 * help text and parameters (name and description pairs), as the shell's help shows them.
 */
package com.prosyst.util.pcommands;

public class CommandInfo {

    private final String[] names;
    private final String help;
    private final String[] params;

    public CommandInfo(String[] names, String help, String[] params) {
        this.names = names;
        this.help = help;
        this.params = params;
    }

    public String[] getNames() {
        return names;
    }

    public String getHelp() {
        return help;
    }

    public String[] getParams() {
        return params;
    }
}
