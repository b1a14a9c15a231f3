package com.hypixel.hytale.server.core;

/** Stand-in for the Hytale server's ways of matching a player name. */
public enum NameMatching {
    EXACT_IGNORE_CASE
}
