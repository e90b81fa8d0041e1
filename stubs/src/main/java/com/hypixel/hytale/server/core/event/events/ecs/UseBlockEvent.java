// Stand-in for the game server's UseBlockEvent: a player used a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import org.joml.Vector3i;

/**
 * Only Post exists here; the server also sends a Pre event before the use.
 */
public class UseBlockEvent {

    // Sent after the use
    public static class Post {

        private final BlockType blockType;
        private final InteractionContext context;
        private final Vector3i targetBlock;

        public Post(BlockType blockType, InteractionContext context, Vector3i targetBlock) {
            this.blockType = blockType;
            this.context = context;
            this.targetBlock = targetBlock;
        }

        public BlockType getBlockType() {
            return blockType;
        }

        public InteractionContext getContext() {
            return context;
        }

        public Vector3i getTargetBlock() {
            return targetBlock;
        }
    }
}
