// Stand-in, not the real Bukkit API.
package org.bukkit.scheduler;

public interface BukkitTask {
}
