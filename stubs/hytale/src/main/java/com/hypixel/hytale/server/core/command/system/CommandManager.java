package com.hypixel.hytale.server.core.command.system;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.hypixel.hytale.server.core.console.ConsoleSender;

/**
 * Stand-in for the Hytale server's command manager: a few known labels print the line and
 * complete, any other completes exceptionally.
 */
public final class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();
    private static final Set<String> KNOWN_LABELS = Set.of("give", "say");

    public static CommandManager get() {
        return INSTANCE;
    }

    public CompletableFuture<Void> handleCommand(ConsoleSender sender, String commandLine) {
        if (!KNOWN_LABELS.contains(commandLine.split(" ", 2)[0])) {
            System.out.println("Commande inconnue : " + commandLine);
            return CompletableFuture.failedFuture(new IllegalArgumentException("commande inconnue : " + commandLine));
        }
        System.out.println("Commande : " + commandLine);
        return CompletableFuture.completedFuture(null);
    }
}
