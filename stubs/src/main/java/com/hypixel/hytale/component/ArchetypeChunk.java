// Stand-in for the game server's ArchetypeChunk: a run of entities of one store, by index.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {

    private final List<Ref<ECS>> refs;

    ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    // The entity's component of that type, or null when it has none
    @SuppressWarnings("unchecked")
    public <T> T getComponent(int index, ComponentType<ECS, T> type) {
        return (T) refs.get(index).components.get(type);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
