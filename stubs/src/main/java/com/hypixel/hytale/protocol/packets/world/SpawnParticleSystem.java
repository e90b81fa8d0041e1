// Stand-in for the game server's SpawnParticleSystem packet: a particle system spawned at a point.
// The console only counts packets by type, so it keeps none of the values.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public class SpawnParticleSystem {

    public SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale,
                               Color color, float duration) {
    }
}
