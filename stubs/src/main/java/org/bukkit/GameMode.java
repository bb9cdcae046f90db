// Stand-in for the Paper API's GameMode; not the real API.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
