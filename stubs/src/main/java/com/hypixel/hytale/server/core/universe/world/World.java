// Stand-in for the game server's World: its own thread, its entities and its loaded chunks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.SystemRegistry;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World {

    private final String name;
    private final EntityStore entityStore;
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public World(String name, SystemRegistry<EntityStore> registry) {
        this.name = name;
        this.entityStore = new EntityStore(this, registry);
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    // Runs the task on this world's thread, after the tasks given before it
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    // The chunk of that index (ChunkUtil.indexChunkFromBlock), or null when it is not loaded
    public WorldChunk getChunkIfLoaded(long index) {
        return chunks.get(index);
    }

    // The chunk of that index, loaded (empty) when it was not
    public WorldChunk getChunk(long index) {
        return chunks.computeIfAbsent(index, i -> new WorldChunk());
    }
}
