// Stand-in for the game server's Ref: a reference to one entity and its components.
package com.hypixel.hytale.component;

import java.util.Map;

public class Ref<ECS> {

    final Map<ComponentType<ECS, ?>, Object> components;
    volatile boolean valid = true;

    Ref(Map<ComponentType<ECS, ?>, Object> components) {
        this.components = components;
    }

    // False once the entity has left its store
    public boolean isValid() {
        return valid;
    }
}
