// Stand-in for the Paper API's EquipmentSlot; not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
