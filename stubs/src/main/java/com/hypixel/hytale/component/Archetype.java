// Stand-in for the game server's Archetype: a set of component types; the empty one, as a query,
// matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS> implements Query<ECS> {

    public static <ECS> Archetype<ECS> empty() {
        return new Archetype<>();
    }
}
