// Stand-in for the game server's ItemToolSpec; the plugin only constructs one.
package com.hypixel.hytale.server.core.asset.type.item.config;

public class ItemToolSpec {

    public ItemToolSpec(String gatherType, float power, int quality) {
    }
}
