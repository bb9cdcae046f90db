// Stand-in for the Paper API's Command, written from the plugin's calls; not the real API.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
