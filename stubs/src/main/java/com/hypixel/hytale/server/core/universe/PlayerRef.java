// Stand-in for the game server's PlayerRef: the component of a connected player's entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlayerRef {

    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>();

    private final Queue<Message> messages = new ConcurrentLinkedQueue<>();
    private final PacketHandler packetHandler = new PacketHandler();

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    /**
     * Here the message is only queued for the tests to read; the game server sends it to the
     * player's client.
     */
    public void sendMessage(Message message) {
        messages.add(message);
    }

    public Queue<Message> getMessages() {
        return messages;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }
}
