// Stand-in for the game server's plugin loading: reads manifest.json from a plugin jar, loads its
// Main class from that jar, constructs it, then calls setup() and start().
package com.hypixel.hytale.server.core.plugin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginLoader {

    private static final Pattern MAIN = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"");

    public static JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, PluginLoader.class.getClassLoader());
        // Only the Main entry of manifest.json is read, by regex; the server reads the whole
        // manifest, whose other entries this stub ignores.
        URL manifestUrl = loader.findResource("manifest.json");
        if (manifestUrl == null) throw new IllegalArgumentException("no manifest.json in " + jar);
        String manifest;
        try (InputStream in = manifestUrl.openStream()) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = MAIN.matcher(manifest);
        if (!main.find()) throw new IllegalArgumentException("manifest.json names no Main class");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(main.group(1))
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public static void unload(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
