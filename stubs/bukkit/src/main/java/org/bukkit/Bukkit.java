package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit API's server access, for running the plugin on this machine: players
 * online, console commands, the scheduler. Not the real server.
 */
public final class Bukkit {

    /** Commandes vanilla connues de la console de ce stand-in. */
    private static final Set<String> KNOWN_LABELS = Set.of("give", "say", "tell", "xp");
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final CommandSender CONSOLE = message -> System.out.println(message);
    /** Joueurs en ligne, par pseudo en minuscules. */
    static final Map<String, Player> ONLINE = new ConcurrentHashMap<>();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }

    /** Comme le serveur : seul le thread serveur peut executer une commande. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!SCHEDULER.isServerThread()) {
            throw new IllegalStateException("Commande hors du thread serveur : " + commandLine);
        }
        String label = commandLine.split(" ", 2)[0];
        if (!KNOWN_LABELS.contains(label)) {
            sender.sendMessage("Commande inconnue : " + commandLine);
            return false;
        }
        System.out.println("Commande : " + commandLine);
        return true;
    }

    public static Player getPlayerExact(String name) {
        return ONLINE.get(name.toLowerCase(Locale.ROOT));
    }

    public static Player getPlayer(UUID uuid) {
        return ONLINE.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }
}
