// Stand-in for the game server's WorldChunk: the blocks of 32 by 32 columns, each an id, an
// interaction state and a rotation (0 to 3). A position never set holds the block "Empty".
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorldChunk {

    private static final BlockType EMPTY = new BlockType("Empty", null);

    private final Map<Integer, BlockType> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> rotations = new ConcurrentHashMap<>();

    private static int key(int x, int y, int z) {
        return (y * 32 + (z & 31)) * 32 + (x & 31);
    }

    public BlockType getBlockType(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), EMPTY);
    }

    public int getRotationIndex(int x, int y, int z) {
        return rotations.getOrDefault(key(x, y, z), 0);
    }

    // settings are the server's set-block flags (physics, neighbour updates); this stand-in has
    // neither, so they change nothing here
    public void setBlock(int x, int y, int z, String blockId, int rotation, int settings) {
        blocks.put(key(x, y, z), new BlockType(blockId, null));
        rotations.put(key(x, y, z), rotation);
    }

    public void setBlockInteractionState(int x, int y, int z, BlockType blockType, String state) {
        blocks.put(key(x, y, z), new BlockType(blockType.getId(), state));
    }
}
