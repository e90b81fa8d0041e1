// Stand-in for the game server's protocol SoundCategory.
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX
}
