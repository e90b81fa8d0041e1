// Stand-in for the game server's ItemTool asset; the plugin only constructs one.
package com.hypixel.hytale.server.core.asset.type.item.config;

public class ItemTool {

    public ItemTool(ItemToolSpec[] specs, float speed, DurabilityLossBlockTypes[] durabilityLossBlockTypes) {
    }

    public static class DurabilityLossBlockTypes {
    }
}
