// Stand-in for the game server's JavaPlugin: the base class of a plugin's Main class.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.SystemRegistry;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class JavaPlugin {

    public JavaPlugin(JavaPluginInit init) {
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    // Systems registered here handle the events of every world's entities
    public SystemRegistry<EntityStore> getEntityStoreRegistry() {
        return Universe.get().getEntityStoreRegistry();
    }
}
