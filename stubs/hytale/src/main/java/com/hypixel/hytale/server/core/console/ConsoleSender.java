package com.hypixel.hytale.server.core.console;

/** Stand-in for the Hytale server console as a command sender. */
public enum ConsoleSender {
    INSTANCE
}
