package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import com.hypixel.hytale.logger.HytaleLogger;

/** Stand-in for the Hytale server's plugin base class: the host calls setup(), start(), shutdown(). */
public abstract class JavaPlugin {

    private final HytaleLogger logger = new HytaleLogger();
    private final Path dataDirectory;

    protected JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.dataDirectory();
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
