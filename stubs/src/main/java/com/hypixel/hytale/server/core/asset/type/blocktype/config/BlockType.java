// Stand-in for the game server's BlockType: a block id in one interaction state.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class BlockType {

    private final String id;
    private final String state;

    public BlockType(String id, String state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    // The interaction state of that block, "default" when none was set
    public String getStateForBlock(BlockType blockType) {
        return blockType.state != null ? blockType.state : "default";
    }
}
