package com.lordavel.votes;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.HostRunner;

/** Les taches de VoteJobs sur le plugin Minecraft et l'hote Bukkit stand-in. */
class GameRankVotesPluginTest extends VoteJobs {

    private GameRankVotesPlugin plugin;

    @Override
    void enable(Path dataFolder) {
        plugin = new GameRankVotesPlugin();
        plugin.init("GameRankVotes", dataFolder.toFile());
        plugin.onEnable();
    }

    @Override
    void disable() {
        if (plugin != null) {
            plugin.onDisable();
        }
    }

    @Override
    void poll() throws Exception {
        plugin.service.poll();
        Bukkit.getScheduler().callSyncMethod(plugin, () -> null).get();
    }

    @Override
    void console(String line) throws Exception {
        HostRunner.console(line);
    }

    @Override
    String uuid(String username) {
        return Bukkit.getPlayerExact(username).getUniqueId().toString();
    }
}
