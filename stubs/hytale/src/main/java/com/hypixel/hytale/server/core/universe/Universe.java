package com.hypixel.hytale.server.core.universe;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.hypixel.hytale.server.core.NameMatching;

/** Stand-in for the Hytale universe: null until the host has started, then its players online. */
public final class Universe {

    private static volatile Universe instance;
    /** Joueurs en ligne, par pseudo en minuscules. */
    private final Map<String, PlayerRef> online = new ConcurrentHashMap<>();

    public static Universe get() {
        return instance;
    }

    /** Appele par l'hote une fois demarre. */
    public static void boot() {
        if (instance == null) {
            instance = new Universe();
        }
    }

    public PlayerRef getPlayerByUsername(String username, NameMatching matching) {
        return online.get(username.toLowerCase(Locale.ROOT));
    }

    public void join(String username) {
        online.put(username.toLowerCase(Locale.ROOT), new PlayerRef(username));
        System.out.println(username + " a rejoint le serveur.");
    }

    public void quit(String username) {
        online.remove(username.toLowerCase(Locale.ROOT));
        System.out.println(username + " a quitte le serveur.");
    }
}
