// Stand-in for the game server's protocol Direction (the plugin sends none).
package com.hypixel.hytale.protocol;

public class Direction {
}
