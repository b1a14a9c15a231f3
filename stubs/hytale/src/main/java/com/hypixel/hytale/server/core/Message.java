package com.hypixel.hytale.server.core;

/** Stand-in for a Hytale chat message: plain text. */
public record Message(String text) {

    public static Message raw(String text) {
        return new Message(text);
    }
}
