// Stand-in for the game server's PacketHandler: keeps the packets written to one player.
package com.hypixel.hytale.server.core.io;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PacketHandler {

    private final Queue<Object> written = new ConcurrentLinkedQueue<>();

    public void writeNoCache(Object packet) {
        written.add(packet);
    }

    public Queue<Object> getWritten() {
        return written;
    }
}
