package com.lordavel.votes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Demarrage Bukkit : charge config.json et lance un passage toutes les pollIntervalSeconds. */
public final class GameRankVotesPlugin extends JavaPlugin {

    VoteService service;

    @Override
    public void onEnable() {
        Path folder = getDataFolder().toPath();
        try {
            VoteConfig config = VoteConfig.load(folder.resolve("config.json"));
            service = new VoteService(config, this, folder.resolve("state.json"));
            long ticks = config.pollIntervalSeconds * 20L;
            // Hors du thread serveur : VoteService y attend chaque commande.
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, service::poll, ticks, ticks);
        } catch (IOException | RuntimeException e) {
            getLogger().log(Level.SEVERE, "config.json illisible, plugin inactif : " + e);
        }
    }

    @Override
    public void onDisable() {
        Bukkit.getScheduler().cancelTasks(this);
    }
}
