// Stand-in for the game server's Universe: its worlds by name and its connected players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.SystemRegistry;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Universe {

    private static volatile Universe instance = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Collection<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final SystemRegistry<EntityStore> entityStoreRegistry = new SystemRegistry<>();

    public static Universe get() {
        return instance;
    }

    // A fresh, empty universe for a server that starts
    public static Universe reset() {
        return instance = new Universe();
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    // The world of that name, made on first use
    public World getOrAddWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(n, entityStoreRegistry));
    }

    public Collection<PlayerRef> getPlayers() {
        return players;
    }

    public SystemRegistry<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }
}
