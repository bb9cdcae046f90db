// Stand-in for the Paper API's PotionEffectType: the kinds the plugin names; not the real API.
package org.bukkit.potion;

public enum PotionEffectType {
    SLOWNESS,
    JUMP_BOOST
}
