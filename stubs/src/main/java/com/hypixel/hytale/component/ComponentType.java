// Stand-in for the game server's ComponentType: the key under which an entity holds a component.
package com.hypixel.hytale.component;

public class ComponentType<ECS, T> {
}
