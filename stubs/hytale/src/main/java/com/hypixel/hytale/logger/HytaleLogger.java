package com.hypixel.hytale.logger;

import java.util.logging.Level;

/** Stand-in for the Hytale server's logger: prints the level and the message. */
public final class HytaleLogger {

    public Api at(Level level) {
        return message -> System.out.println(level + " " + message);
    }

    /** Une ligne de journal au niveau choisi. */
    public interface Api {

        void log(String message);
    }
}
