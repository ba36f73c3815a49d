// Stand-in, not the real server internals.
package net.minecraft.network.protocol;

public interface Packet {
}
