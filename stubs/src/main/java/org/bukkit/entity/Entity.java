// Stand-in for the Paper API's Entity; not the real API.
package org.bukkit.entity;

public interface Entity {
}
