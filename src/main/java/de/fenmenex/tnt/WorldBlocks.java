package de.fenmenex.tnt;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import javax.annotation.Nullable;

import org.joml.Vector3i;

// =========================================================
// WorldBlocks — block reads and writes through a world's loaded chunks.
// A position whose chunk is not loaded has no block; writes there are dropped.
// =========================================================
final class WorldBlocks {

    private WorldBlocks() {
    }

    // The loaded chunk with that index (ChunkUtil.indexChunkFromBlock), or null
    @Nullable
    static WorldChunk getChunk(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    @Nullable
    private static WorldChunk chunkAt(World world, int x, int z) {
        return getChunk(world, ChunkUtil.indexChunkFromBlock(x, z));
    }

    // The block at pos in its current interaction state; null where its chunk is not loaded
    @Nullable
    static BlockType getBlockType(World world, Vector3i pos) {
        WorldChunk chunk = chunkAt(world, pos.x, pos.z);
        return chunk == null ? null : chunk.getBlockType(pos.x, pos.y, pos.z);
    }

    // Rotation index 0 to 3; 0 where the chunk is not loaded
    static int getRotationIndex(World world, int x, int y, int z) {
        WorldChunk chunk = chunkAt(world, x, z);
        return chunk == null ? 0 : chunk.getRotationIndex(x, y, z);
    }

    static void setBlock(World world, int x, int y, int z, String blockId) {
        setBlock(world, x, y, z, blockId, 0);
    }

    // settings are the server's set-block flags
    static void setBlock(World world, int x, int y, int z, String blockId, int settings) {
        WorldChunk chunk = chunkAt(world, x, z);
        if (chunk != null) chunk.setBlock(x, y, z, blockId, 0, settings);
    }

    static void setBlockInteractionState(World world, Vector3i pos, BlockType blockType, String state) {
        WorldChunk chunk = chunkAt(world, pos.x, pos.z);
        if (chunk != null) chunk.setBlockInteractionState(pos.x, pos.y, pos.z, blockType, state);
    }
}
