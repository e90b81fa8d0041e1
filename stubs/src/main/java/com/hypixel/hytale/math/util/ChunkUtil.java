// Stand-in for the game server's ChunkUtil. Chunks are 32 by 32 columns.
package com.hypixel.hytale.math.util;

public class ChunkUtil {

    // The index of the chunk holding column (x, z): chunk x in the high half, chunk z in the low
    public static long indexChunkFromBlock(int x, int z) {
        return ((long) (x >> 5) << 32) | ((z >> 5) & 0xFFFFFFFFL);
    }
}
