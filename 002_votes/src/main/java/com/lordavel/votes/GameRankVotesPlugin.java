package com.lordavel.votes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

/** Demarrage Hytale : charge config.json et lance un passage toutes les pollIntervalSeconds. */
public final class GameRankVotesPlugin extends JavaPlugin {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    VoteService service;

    public GameRankVotesPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void start() {
        Path folder = getDataDirectory();
        try {
            VoteConfig config = VoteConfig.load(folder.resolve("config.json"));
            service = new VoteService(config, getLogger(), folder.resolve("state.json"));
            scheduler.scheduleWithFixedDelay(service::poll, config.pollIntervalSeconds, config.pollIntervalSeconds,
                    TimeUnit.SECONDS);
        } catch (IOException | RuntimeException e) {
            getLogger().at(Level.SEVERE).log("[GameRankVotes] config.json illisible, plugin inactif : " + e);
        }
    }

    @Override
    protected void shutdown() {
        scheduler.shutdown();
    }
}
