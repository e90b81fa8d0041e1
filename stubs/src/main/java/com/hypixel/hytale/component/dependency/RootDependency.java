// Stand-in for the game server's RootDependency. This stand-in runs systems in the order they
// were registered, so the dependency orders nothing.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<ECS> extends Dependency<ECS> {

    // Runs the system after the others
    public static <ECS> Set<Dependency<ECS>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
