// Stand-in for the game server's Dependency: where a system runs beside the others.
package com.hypixel.hytale.component.dependency;

public abstract class Dependency<ECS> {
}
