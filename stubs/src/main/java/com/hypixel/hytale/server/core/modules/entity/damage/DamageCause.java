// Stand-in for the game server's DamageCause.
package com.hypixel.hytale.server.core.modules.entity.damage;

public enum DamageCause {
    ENVIRONMENT
}
