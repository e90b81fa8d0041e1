// Stand-in for the game server's protocol DebugShape.
package com.hypixel.hytale.protocol;

public enum DebugShape {
    Cube
}
