// Stand-in for the Paper API's Particle: the kinds the plugin names; not the real API.
package org.bukkit;

public enum Particle {
    POOF,
    CRIT,
    CLOUD,
    SWEEP_ATTACK
}
