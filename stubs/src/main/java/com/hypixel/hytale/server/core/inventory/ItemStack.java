// Stand-in for the game server's ItemStack: one item id in a player's hand.
package com.hypixel.hytale.server.core.inventory;

public class ItemStack {

    private final String itemId;

    public ItemStack(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    // An empty stack holds the item "Empty"
    public boolean isEmpty() {
        return "Empty".equals(itemId);
    }
}
