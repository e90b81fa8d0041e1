// Stand-in for the game server's protocol Position: a point sent to the client; nothing reads it back here.
package com.hypixel.hytale.protocol;

public class Position {

    public Position(double x, double y, double z) {
    }
}
