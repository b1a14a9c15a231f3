package com.lordavel.votes;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Pont entre l'API votes du site et la console du serveur.
 *
 * <p>Cote API : {@code GET /votes} pour lire les votes, puis
 * {@code POST /votes/{id}/claim} pour les valider une fois recompenses.</p>
 */
final class VoteService {

    // Le pseudo est injecte dans des commandes ({username} y est remplace avant
    // dispatch), donc on reste strict.
    private static final Pattern SAFE_USERNAME = Pattern.compile("[A-Za-z0-9_.\\-]{1,32}");

    /**
     * Must match the API's page size for the full-page test in reconcile to hold.
     */
    private static final int API_PAGE_SIZE = 100;
    /**
     * Bounds state.json size. Ids older than this window are forgotten.
     */
    private static final int MAX_CLAIMED_HISTORY = 5000;

    private final VoteConfig config;
    private final HytaleLogger logger;
    private final Path stateFile;
    private final HttpClient http;

    /**
     * Insertion order keeps state.json and the reconcile scan in the order votes were first seen.
     */
    private final Map<Long, Entry> pending = new LinkedHashMap<>();
    private final Set<Long> claimed = new LinkedHashSet<>();

    // On ne veut pas inonder la console quand le site est down : le premier echec
    // est signale, les suivants seulement par paliers.
    private int consecutiveFailures;

    VoteService(VoteConfig config, HytaleLogger logger, Path stateFile) {
        this.config = config;
        this.logger = logger;
        this.stateFile = stateFile;
        // The same timeout bounds the connection here, each request in request(), and each command
        // in run().
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.requestTimeoutSeconds))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // State is loaded before the first poll, so pending deliveries and the claimed history
        // survive a restart.
        loadState();
    }

    /**
     * Un passage de poll : recupere les votes, distribue, valide. Les erreurs sont
     * journalisees, jamais propagees.
     */
    void poll() {
        try {
            HttpResponse<String> response = send(request("/votes").GET().build());

            if (response.statusCode() == 401) {
                fail("Token GameRank refuse (401) : verifie 'token' dans config.json "
                        + "(Mes serveurs -> Token API).");
                return;
            }
            if (response.statusCode() / 100 != 2) {
                fail("GameRank a repondu HTTP " + response.statusCode() + " lors de la lecture des votes.");
                return;
            }

            // Only reached after a 2xx, so recovery is reported once, with the count of failed
            // polls that preceded it.
            if (consecutiveFailures > 0) {
                info("Connexion a GameRank retablie apres " + consecutiveFailures + " echec(s).");
            }
            consecutiveFailures = 0;

            List<Vote> votes = parseVotes(response.body());
            // Holds the ids seen in this poll, for reconcile.
            Set<Long> remoteIds = new HashSet<>();
            for (Vote vote : votes) {
                remoteIds.add(vote.id);
                handle(vote);
            }
            reconcile(remoteIds, votes.size());
        } catch (Exception e) {
            fail("Impossible de recuperer les votes GameRank : " + describe(e));
        }
    }

    private void handle(Vote vote) {
        // Checked before the pending lookup so a vote the API lists again is only re-claimed,
        // never rewarded twice.
        if (claimed.contains(vote.id)) {
            // Deja distribue : on se contente de re-valider.
            claim(vote.id, "deja distribue");
            return;
        }

        Entry entry = pending.get(vote.id);
        if (entry == null) {
            entry = new Entry(vote.username);
            pending.put(vote.id, entry);
            // Saved before any command runs, so a restart still knows about the vote even if
            // delivery is cut short.
            save();
            info("Nouveau vote #" + vote.id + " pour '" + vote.username + "'.");
        }

        if (!entry.rewarded) {
            if (vote.username.isEmpty()) {
                // Vote anonyme : rien a recompenser, mais a valider pour ne pas le
                // revoir a chaque passage.
                if (!config.claimVotesWithoutUsername) {
                    // The entry stays pending and unrewarded. It is met again on every poll while
                    // the API keeps listing it.
                    return;
                }
                warn("Vote #" + vote.id + " sans pseudo : rien a recompenser, valide pour ne pas encombrer la liste.");
                entry.skipped = "aucune (vote sans pseudo)";
            } else if (!SAFE_USERNAME.matcher(vote.username).matches()) {
                warn("Vote #" + vote.id + " : pseudo '" + vote.username
                        + "' invalide pour une commande, aucune recompense donnee.");
                entry.skipped = "aucune (pseudo invalide)";
            } else if (!deliver(vote.id, vote.username, entry)) {
                return;
            }
            // Also set on both skip paths, so those votes go straight to claiming on later passes.
            entry.rewarded = true;
            save();
        }

        // Reached for every rewarded entry, including ones skipped for a missing or invalid
        // username. The claim then carries the skip reason instead of the configured reward
        // description.
        claim(vote.id, entry.skipped != null ? entry.skipped : config.describeReward());
    }

    /**
     * Execute les commandes de recompense restees a faire. Renvoie faux si le vote
     * doit etre valide plus tard.
     */
    private boolean deliver(long voteId, String username, Entry entry) {
        PlayerRef player = findPlayer(username);
        // When the player is offline and requireOnline is false, commands still run, with {uuid}
        // replaced by an empty string.
        if (player == null && config.requireOnline) {
            // On attend la connexion du joueur. Tant que le vote reste dans la
            // liste, on le retrouve a chaque passage.
            return false;
        }

        // done indexes this list. Reordering the commands between runs shifts where an interrupted
        // delivery resumes.
        List<String> commands = config.rewardCommands;
        while (entry.done < commands.size()) {
            String command = commands.get(entry.done)
                    .replace("{username}", username)
                    .replace("{vote_id}", Long.toString(voteId))
                    // Vide si le joueur n'est pas en ligne au moment de la recompense.
                    .replace("{uuid}", player != null ? player.getUuid().toString() : "");

            // A failed or timed-out command stops the loop with done unchanged. The next pass runs
            // a failed command again, and waits again for a timed-out one without rerunning it.
            if (!run(command, entry)) {
                // On s'arrete net : les commandes deja passees ne seront pas
                // rejouees, la reprise se fait a partir de celle-ci.
                warn("Vote #" + voteId + " : la commande '" + command + "' a echoue, "
                        + entry.done + "/" + commands.size() + " deja executee(s). "
                        + "Nouvel essai au prochain passage.");
                tell(player, config.messageBlocked);
                return false;
            }
            // Advance and persist after each successful command. After a restart, delivery resumes
            // at the next command instead of replaying earlier ones. A stop between run and save
            // can still replay that single command.
            entry.done++;
            save();
        }

        info("Recompense du vote #" + voteId + " distribuee a '" + username + "' ("
                + commands.size() + " commande(s)).");
        tell(player, config.messageRewardReceived);
        return true;
    }

    /**
     * @return faux si la commande a echoue ou n'a pas abouti dans le delai.
     */
    private boolean run(String command, Entry entry) {
        try {
            if (entry.running == null) {
                entry.running = CommandManager.get().handleCommand(ConsoleSender.INSTANCE, command);
            }
            entry.running.get(config.requestTimeoutSeconds, TimeUnit.SECONDS);
            entry.running = null;
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the polling thread can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            // Past the timeout the command may still complete: it is kept, awaited and not rerun.
            if (!(e instanceof TimeoutException)) {
                entry.running = null;
            }
            warn("Erreur d'execution de la commande : " + describe(e));
            return false;
        }
    }

    private PlayerRef findPlayer(String username) {
        try {
            Universe universe = Universe.get();
            // Universe may be null while the server is not fully started. The player is then
            // treated as offline.
            return universe == null ? null : universe.getPlayerByUsername(username, NameMatching.EXACT_IGNORE_CASE);
        } catch (RuntimeException e) {
            warn("Recherche du joueur '" + username + "' impossible : " + describe(e));
            return null;
        }
    }

    private void tell(PlayerRef player, String raw) {
        // Messages are optional: a blank or null configured text sends nothing.
        if (player == null || raw == null || raw.isBlank()) {
            return;
        }
        try {
            player.sendMessage(Message.raw(raw));
        } catch (RuntimeException e) {
            warn("Message au joueur impossible : " + describe(e));
        }
    }

    private void claim(long voteId, String reward) {
        try {
            String body = MiniJson.stringify(Map.of("reward", reward));
            HttpResponse<String> response = send(request("/votes/" + voteId + "/claim")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build());

            int code = response.statusCode();
            // Any 2xx, 404 or 409 closes the vote locally. Other codes and exceptions leave it
            // pending with rewarded still true, so only the claim is retried.
            if (code / 100 == 2 || code == 409 || code == 404) {
                // 2xx : validation enregistree. 409/404 : le vote est considere
                // comme clos, on nettoie.
                markClaimed(voteId);
                info("Vote #" + voteId + " valide aupres de GameRank (HTTP " + code + ").");
            } else {
                // On garde le vote dans la liste : il sera re-valide au prochain
                // passage.
                warn("Claim du vote #" + voteId + " refuse (HTTP " + code
                        + "), nouvel essai au prochain passage (la recompense n'est pas redonnee).");
            }
        } catch (Exception e) {
            warn("Claim du vote #" + voteId + " impossible : " + describe(e) + " (nouvel essai au prochain passage).");
        }
    }

    /**
     * Si le poll a tout vu (moins d'une page complete), un vote deja distribue
     * mais plus liste par l'API est cloture localement.
     *
     * Avec une page pleine, un vote peut exister hors page : on ne conclut rien.
     */
    private void reconcile(Set<Long> remoteIds, int received) {
        // Assumes a full page (100 or more votes) may hide further votes. Only a short page shows
        // the complete list, and only then can a missing id mean the vote is closed.
        if (received >= API_PAGE_SIZE) {
            return;
        }
        List<Long> vanished = new ArrayList<>();
        for (Map.Entry<Long, Entry> e : pending.entrySet()) {
            if (e.getValue().rewarded && !remoteIds.contains(e.getKey())) {
                vanished.add(e.getKey());
            }
        }
        for (long id : vanished) {
            info("Vote #" + id + " recompense et plus liste par GameRank : cloture locale.");
            markClaimed(id);
        }
    }

    private void markClaimed(long voteId) {
        pending.remove(voteId);
        claimed.add(voteId);

        Iterator<Long> iterator = claimed.iterator();
        // Claimed ids are kept in insertion order, so trimming from the iterator's head drops the
        // oldest first. At 5001 entries, one id goes and 5000 remain. A dropped id that the API
        // lists again is no longer recognised as already rewarded.
        while (claimed.size() > MAX_CLAIMED_HISTORY && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        save();
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(config.apiUrl + path))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds))
                .header("Authorization", "Bearer " + config.token)
                .header("Accept", "application/json")
                .header("User-Agent", "GameRankVotes-Hytale/1.0");
    }

    private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    // ── Parsing de la reponse ──────────────────────────────────────────────────

    private static List<Vote> parseVotes(String body) {
        Map<String, Object> root = MiniJson.parseObject(body);
        List<Vote> votes = new ArrayList<>();
        // A body without a "votes" array gives an empty list. That counts as a short page, so
        // reconcile then closes every pending vote that was already rewarded.
        if (!(root.get("votes") instanceof List<?> array)) {
            return votes;
        }
        for (Object item : array) {
            if (!(item instanceof Map<?, ?> raw)) {
                continue;
            }
            // Items without a numeric id are silently dropped. A fractional id is truncated by
            // longValue.
            if (raw.get("id") instanceof Number id) {
                // An absent or non-string username becomes "", and so does one made only of
                // whitespace. handle treats all of these as a vote without a username.
                String username = raw.get("username") instanceof String s ? s.trim() : "";
                votes.add(new Vote(id.longValue(), username));
            }
        }
        return votes;
    }

    // ── Persistance ────────────────────────────────────────────────────────────

    private void loadState() {
        if (!Files.isRegularFile(stateFile)) {
            return;
        }
        try {
            // Any parse or type error lands in the catch below. Entries read before the error stay
            // in memory.
            Map<String, Object> root = MiniJson.parseObject(Files.readString(stateFile, StandardCharsets.UTF_8));

            if (root.get("pending") instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!(e.getValue() instanceof Map<?, ?> rawEntry)) {
                        continue;
                    }
                    Entry entry = new Entry(rawEntry.get("username") instanceof String s ? s : "");
                    entry.done = rawEntry.get("done") instanceof Number n ? n.intValue() : 0;
                    // Only a literal JSON true restores true. Anything else reads as false.
                    entry.rewarded = rawEntry.get("rewarded") instanceof Boolean b && b;
                    entry.skipped = rawEntry.get("skipped") instanceof String s ? s : null;
                    pending.put(Long.parseLong(String.valueOf(e.getKey())), entry);
                }
            }
            if (root.get("claimed") instanceof List<?> array) {
                for (Object o : array) {
                    if (o instanceof Number n) {
                        claimed.add(n.longValue());
                    }
                }
            }
        } catch (Exception e) {
            // Un etat corrompu ne doit pas empecher le plugin de demarrer : on le
            // met de cote pour inspection, et on repart sans memoire.
            try {
                // A copy, not a move: state.json stays where it is until the next save overwrites
                // it with the fresh, empty state.
                Files.copy(stateFile, stateFile.resolveSibling("state.corrupt.json"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            error("state.json illisible (" + describe(e) + "), copie conservee dans state.corrupt.json.");
        }
    }

    private void save() {
        Map<String, Object> pendingJson = new LinkedHashMap<>();
        for (Map.Entry<Long, Entry> e : pending.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("username", e.getValue().username);
            entry.put("done", e.getValue().done);
            entry.put("rewarded", e.getValue().rewarded);
            if (e.getValue().skipped != null) {
                entry.put("skipped", e.getValue().skipped);
            }
            pendingJson.put(Long.toString(e.getKey()), entry);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("pending", pendingJson);
        root.put("claimed", new ArrayList<>(claimed));

        try {
            Files.createDirectories(stateFile.getParent());
            // Writing to a sibling temp file and then moving it over state.json means a crash
            // mid-write leaves the previous file in place.
            Path tmp = stateFile.resolveSibling("state.json.tmp");
            Files.writeString(tmp, MiniJson.stringify(root), StandardCharsets.UTF_8);
            Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            error("Impossible d'enregistrer state.json : " + describe(e));
        }
    }

    private void fail(String message) {
        consecutiveFailures++;
        // Logs the 1st failure and then every 10th (10, 20, 30...), so an outage lasting 25 polls
        // produces three lines.
        if (consecutiveFailures == 1 || consecutiveFailures % 10 == 0) {
            error(message + " (" + consecutiveFailures + " echec(s) consecutif(s))");
        }
    }

    private void info(String m) {
        logger.at(Level.INFO).log("[GameRankVotes] " + m);
    }

    private void warn(String m) {
        logger.at(Level.WARNING).log("[GameRankVotes] " + m);
    }

    private void error(String m) {
        logger.at(Level.SEVERE).log("[GameRankVotes] " + m);
    }

    /**
     * Gives "IOException: timeout", or just "NullPointerException" when there is no message.
     */
    private static String describe(Throwable t) {
        String message = t.getMessage();
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    private record Vote(long id, String username) {
    }

    /** Etat d'un vote en cours, persiste entre deux redemarrages. */
    private static final class Entry {
        final String username;
        // Index de la prochaine commande a executer, pour reprendre apres un echec.
        int done;
        // Vrai une fois toutes les commandes passees : seul le claim reste a faire.
        boolean rewarded;
        // Raison courte quand aucune commande n'a pu etre jouee (pseudo invalide, ...).
        String skipped;
        // Commande lancee mais pas terminee : le passage suivant l'attend sans la relancer.
        CompletableFuture<Void> running;

        Entry(String username) {
            this.username = username;
        }
    }
}
