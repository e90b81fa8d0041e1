// Stand-in for the game server's PlaySoundEvent3D packet: a sound event played at a point.
// The console only counts packets by type, so it keeps none of the values.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;

public class PlaySoundEvent3D {

    public PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position, float volume, float pitch) {
    }
}
