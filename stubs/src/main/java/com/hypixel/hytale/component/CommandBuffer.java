// Stand-in for the game server's CommandBuffer: handed to systems with the store's external data.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {

    private final ECS externalData;

    CommandBuffer(ECS externalData) {
        this.externalData = externalData;
    }

    public ECS getExternalData() {
        return externalData;
    }
}
