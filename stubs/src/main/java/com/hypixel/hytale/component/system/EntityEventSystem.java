// Stand-in for the game server's EntityEventSystem: handles the events of one type that a store
// hands to its entities.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public abstract class EntityEventSystem<ECS, E> {

    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public abstract Query<ECS> getQuery();

    public Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store,
                                CommandBuffer<ECS> commandBuffer, E event);

    // Called by the store: handles the event when it is of this system's type
    public void dispatch(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store,
                         CommandBuffer<ECS> commandBuffer, Object event) {
        if (eventType.isInstance(event)) handle(index, chunk, store, commandBuffer, eventType.cast(event));
    }
}
