// Stand-in of a server's player, and of its internal handle and connection.
package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import org.bukkit.entity.Player;

/**
 * Player that records its messages and the last tab-list packet it received.
 */
public class StubPlayer implements Player {
    // sendTabList reaches getHandle().connection.send(packet) by reflection.
    public final StubPlayer connection = this;
    public final List<String> messages = new ArrayList<>();
    public ClientboundTabListPacket lastTab;
    private final String name;
    private final UUID uuid;
    private final boolean op;

    public StubPlayer(String name, boolean op) {
        this.name = name;
        // As on an offline-mode server.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
    }

    public StubPlayer getHandle() {
        return this;
    }

    public void send(Packet packet) {
        // Unlike a real connection, any packet other than a tab list fails this cast.
        lastTab = (ClientboundTabListPacket) packet;
        System.out.println("[tab " + name + "]\n" + lastTab.header().getString() + "\n" + lastTab.footer().getString());
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }
}
