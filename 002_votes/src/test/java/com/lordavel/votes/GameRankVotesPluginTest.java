package com.lordavel.votes;

import java.nio.file.Path;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.plugin.HostRunner;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;

/** Les taches de VoteJobs sur le plugin Hytale et l'hote Hytale stand-in. */
class GameRankVotesPluginTest extends VoteJobs {

    private GameRankVotesPlugin plugin;

    @Override
    void enable(Path dataFolder) {
        plugin = new GameRankVotesPlugin(new JavaPluginInit(dataFolder));
        HostRunner.start(plugin);
    }

    @Override
    void disable() {
        if (plugin != null) {
            plugin.shutdown();
        }
    }

    @Override
    void poll() {
        plugin.service.poll();
    }

    @Override
    void console(String line) {
        HostRunner.console(line);
    }

    @Override
    String uuid(String username) {
        return Universe.get().getPlayerByUsername(username, NameMatching.EXACT_IGNORE_CASE).getUuid().toString();
    }
}
