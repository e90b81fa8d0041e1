// Stand-in for the game server's InteractionContext: what the player held when acting.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class InteractionContext {

    private final ItemStack heldItem;

    public InteractionContext(ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    // Null for an empty hand
    public ItemStack getHeldItem() {
        return heldItem;
    }
}
