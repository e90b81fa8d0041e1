// Stand-in for the game server's DisplayDebug packet: a debug shape drawn on the client.
// The console only counts packets by type, so it keeps none of the values.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.DebugShape;
import org.joml.Vector3f;

public class DisplayDebug {

    public DisplayDebug(DebugShape shape, float[] matrix, Vector3f color, float time, byte flags,
                        float[] frustumProjection, float opacity) {
    }
}
