package com.lordavel.votes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contenu de config.json. Les cles sont les noms des champs ; une cle absente prend la valeur du
 * config.json livre dans le plugin.
 */
final class VoteConfig {

    String apiUrl;
    String token;
    int pollIntervalSeconds;
    int requestTimeoutSeconds;
    boolean requireOnline;
    boolean claimVotesWithoutUsername;
    List<String> rewardCommands = new ArrayList<>();
    String messageRewardReceived;
    String messageBlocked;

    /** Texte envoye avec le claim d'un vote recompense. */
    String describeReward() {
        return String.join(" ; ", rewardCommands);
    }

    /** Lit configFile, apres y avoir copie le config.json livre s'il n'existe pas encore. */
    static VoteConfig load(Path configFile) throws IOException {
        String shipped;
        try (InputStream in = VoteConfig.class.getResourceAsStream("/config.json")) {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!Files.exists(configFile)) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, shipped, StandardCharsets.UTF_8);
        }
        Map<String, Object> values = MiniJson.parseObject(shipped);
        values.putAll(MiniJson.parseObject(Files.readString(configFile, StandardCharsets.UTF_8)));

        VoteConfig config = new VoteConfig();
        config.apiUrl = (String) values.get("apiUrl");
        config.token = (String) values.get("token");
        config.pollIntervalSeconds = ((Number) values.get("pollIntervalSeconds")).intValue();
        config.requestTimeoutSeconds = ((Number) values.get("requestTimeoutSeconds")).intValue();
        config.requireOnline = (Boolean) values.get("requireOnline");
        config.claimVotesWithoutUsername = (Boolean) values.get("claimVotesWithoutUsername");
        for (Object command : (List<?>) values.get("rewardCommands")) {
            config.rewardCommands.add(String.valueOf(command));
        }
        config.messageRewardReceived = (String) values.get("messageRewardReceived");
        config.messageBlocked = (String) values.get("messageBlocked");
        return config;
    }
}
