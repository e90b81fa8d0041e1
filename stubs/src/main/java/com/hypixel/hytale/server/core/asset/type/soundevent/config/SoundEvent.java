// Stand-in for the game server's SoundEvent asset: the sound events the server knows, by index.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundEvent {

    private static final AssetMap ASSET_MAP = new AssetMap();

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public static class AssetMap {

        private final List<String> names = new CopyOnWriteArrayList<>();

        // The sound event's index, -1 for a name the server does not know
        public int getIndex(String name) {
            return names.indexOf(name);
        }

        public synchronized void register(String name) {
            if (!names.contains(name)) names.add(name);
        }
    }
}
