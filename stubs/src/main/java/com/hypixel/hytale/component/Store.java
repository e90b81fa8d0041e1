// Stand-in for the game server's Store: the entities of one world, and the events handed to them.
package com.hypixel.hytale.component;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class Store<ECS> {

    private final ECS externalData;
    private final SystemRegistry<ECS> registry;
    private final List<Ref<ECS>> entities = new CopyOnWriteArrayList<>();

    public Store(ECS externalData, SystemRegistry<ECS> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public Ref<ECS> addEntity(Map<ComponentType<ECS, ?>, Object> components) {
        Ref<ECS> ref = new Ref<>(components);
        entities.add(ref);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        ref.valid = false;
        entities.remove(ref);
    }

    // All entities of the store form one chunk here
    public void forEachChunk(BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        consumer.accept(new ArchetypeChunk<>(List.copyOf(entities)), new CommandBuffer<>(externalData));
    }

    // Hands the event to every registered system of its type, with the entity's chunk and index
    public void invoke(Ref<ECS> ref, Object event) {
        List<Ref<ECS>> refs = List.copyOf(entities);
        int index = refs.indexOf(ref);
        if (index < 0) return;
        ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(refs);
        CommandBuffer<ECS> commandBuffer = new CommandBuffer<>(externalData);
        for (var system : registry.getSystems()) system.dispatch(index, chunk, this, commandBuffer, event);
    }
}
