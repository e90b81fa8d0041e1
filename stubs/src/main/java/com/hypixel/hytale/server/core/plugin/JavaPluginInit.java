// Stand-in for the game server's JavaPluginInit: what the server hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

public class JavaPluginInit {
}
