package com.hypixel.hytale.server.core.universe;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.hypixel.hytale.server.core.Message;

/** Stand-in for a Hytale player online, with a UUID drawn from the name. */
public final class PlayerRef {

    private final String username;
    private final UUID uuid;

    PlayerRef(String username) {
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUuid() {
        return uuid;
    }

    public void sendMessage(Message message) {
        System.out.println("Message a " + username + " : " + message.text());
    }
}
