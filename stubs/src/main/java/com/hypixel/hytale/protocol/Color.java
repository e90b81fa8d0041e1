// Stand-in for the game server's protocol Color (the plugin sends none).
package com.hypixel.hytale.protocol;

public class Color {
}
