// Stand-in for the game server's registry of entity systems, which a plugin reaches through
// getEntityStoreRegistry(). Systems run in the order they were registered.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemRegistry<ECS> {

    private final List<EntityEventSystem<ECS, ?>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntityEventSystem<ECS, ?> system) {
        systems.add(system);
    }

    List<EntityEventSystem<ECS, ?>> getSystems() {
        return systems;
    }
}
