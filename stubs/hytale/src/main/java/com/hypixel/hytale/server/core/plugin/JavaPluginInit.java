package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** Stand-in for what the Hytale host hands a plugin: its data folder mods/&lt;Name&gt;/. */
public record JavaPluginInit(Path dataDirectory) {
}
