// Stand-in for the game server's Query: which entities a system handles.
package com.hypixel.hytale.component.query;

public interface Query<ECS> {
}
