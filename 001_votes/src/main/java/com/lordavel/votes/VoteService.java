package com.lordavel.votes;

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
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Boucle de traitement des votes GameRank. À chaque passage, elle
 *
 * <ol>
 *   <li>lit les votes en attente ;</li>
 *   <li>exécute la récompense (si la configuration l'exige, seulement quand le joueur est connecté) ;</li>
 *   <li>n'acquitte le vote qu'une fois TOUTES les commandes réussies, pour
 *       qu'un échec temporaire ne fasse jamais perdre une récompense ;</li>
 *   <li>conserve l'avancement de chaque vote sur disque pour ne jamais
 *       recompenser deux fois le même vote, même après un redémarrage.</li>
 * </ol>
 *
 * <p>Les commandes et les recherches de joueurs sont exécutées par le thread
 * serveur, seul autorisé à utiliser l'API Bukkit.
 */
final class VoteService {

    /**
     * 1 to 32 letters, digits, underscores, dots or hyphens. Spaces and other characters never
     * reach a command line.
     */
    private static final Pattern SAFE_USERNAME = Pattern.compile("[A-Za-z0-9_.\\-]{1,32}");
    /** Taille d'une page pleine de l'API : une page pleine suggère qu'il peut y en avoir d'autres. */
    private static final int API_PAGE_SIZE = 100;
    /** Borne mémoire du fichier d'état : au-delà, les vieux votes réclamés sont oubliés. */
    private static final int MAX_CLAIMED_HISTORY = 5000;

    private final VoteConfig config;
    private final Plugin plugin;
    private final Logger logger;
    private final Path stateFile;
    private final HttpClient http;
    /** Votes pris en compte mais pas encore réclamés, indexés par id. */
    private final Map<Long, Entry> pending = new LinkedHashMap<>();
    /** Votes déjà réclamés auprès de GameRank : leur récompense ne sera jamais rejouée. */
    private final Set<Long> claimed = new LinkedHashSet<>();
    private int consecutiveFailures;

    VoteService(VoteConfig config, Plugin plugin, Path stateFile) {
        this.config = config;
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.stateFile = stateFile;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP, so the Bearer token is not
        // sent over plain HTTP by a redirect.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.requestTimeoutSeconds))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Called last so that pending and claimed exist when the file is read.
        loadState();
    }

    /** Un passage complet : distribue les récompenses prêtes puis réclame les votes. */
    void poll() {
        try {
            HttpResponse<String> response = send(request("/votes").GET().build());
            // A rejected token is counted as a failure and stops the pass before any vote is
            // handled.
            if (response.statusCode() == 401) {
                fail("Token GameRank refuse (401) : verifie 'token' dans config.json (Mes serveurs -> Token API).");
                return;
            }
            if (response.statusCode() / 100 != 2) {
                // Toute autre erreur : nouvel essai au passage suivant.
                fail("GameRank a repondu HTTP " + response.statusCode() + " lors de la lecture des votes.");
                return;
            }
            // The failure count is reset only after a successful read. Failed claims never touch
            // it.
            if (consecutiveFailures > 0) {
                info("Connexion a GameRank retablie apres " + consecutiveFailures + " echec(s).");
            }
            consecutiveFailures = 0;

            // Votes are handled in the order GameRank returns them. Each one may wait on the
            // server thread, so one pass can take several timeouts.
            List<Vote> votes = parseVotes(response.body());
            Set<Long> remoteIds = new HashSet<>();
            for (Vote vote : votes) {
                remoteIds.add(vote.id());
                handle(vote);
            }
            // The number of parsed votes is passed on, not the raw list size. Entries dropped by
            // parseVotes do not count toward a full page.
            reconcile(remoteIds, votes.size());
        } catch (Exception e) {
            fail("Impossible de recuperer les votes GameRank : " + describe(e));
        }
    }

    private void handle(Vote vote) {
        // Déjà réclamé avec succès lors d'un passage précédent.
        if (claimed.contains(vote.id())) {
            claim(vote.id(), "deja distribue");
            return;
        }

        Entry entry = pending.get(vote.id());
        if (entry == null) {
            // Aucune commande de ce vote n'a encore été exécutée.
            entry = new Entry(vote.username());
            pending.put(vote.id(), entry);
            // The entry is saved before any command runs, so a restart knows this vote was already
            // seen.
            save();
            info("Nouveau vote #" + vote.id() + " pour '" + vote.username() + "'.");
        }

        if (!entry.rewarded) {
            if (vote.username().isEmpty()) {
                if (!config.claimVotesWithoutUsername) {
                    return; // Conservé tel quel : un passage ultérieur pourra encore le traiter.
                }
                warn("Vote #" + vote.id() + " sans pseudo : rien a recompenser, valide pour ne pas encombrer la liste.");
                entry.skipped = "aucune (vote sans pseudo)";
            } else if (!SAFE_USERNAME.matcher(vote.username()).matches()) {
                // Ne pas construire une commande à partir d'une chaîne douteuse :
                // le vote est tout de même réclamé pour ne pas être redemandé en boucle.
                warn("Vote #" + vote.id() + " : pseudo '" + vote.username() + "' invalide pour une commande, aucune recompense donnee.");
                entry.skipped = "aucune (pseudo invalide)";
            } else if (!deliver(vote.id(), vote.username(), entry)) {
                // Joueur hors ligne ou commande en échec : tentative au prochain passage.
                return;
            }

            // Skipped votes are also marked rewarded. If their claim then fails, the next pass
            // goes straight to claim() without warning again.
            entry.rewarded = true;
            save();
        }

        // When the claim fails, the entry stays pending with rewarded = true, so later passes only
        // retry the claim.
        claim(vote.id(), entry.skipped != null ? entry.skipped : config.describeReward());
    }

    /**
     * Exécute les commandes encore dues. Renvoie {@code false} dès qu'une
     * commande échoue, ou si le joueur n'est pas connecté alors que la
     * configuration l'exige : le vote n'est alors pas acquitté.
     */
    private boolean deliver(long voteId, String username, Entry entry) {
        OnlinePlayer player = findPlayer(username);
        if (player == null && config.requireOnline) {
            return false;
        }

        List<String> commands = config.rewardCommands;
        // done is the index of the next command to run, so a vote resumes after its last completed
        // command, even across a restart. With 3 commands and done = 2, only the third runs.
        while (entry.done < commands.size()) {
            String command = commands.get(entry.done)
                    .replace("{username}", username)
                    .replace("{vote_id}", Long.toString(voteId))
                    .replace("{uuid}", player != null ? player.uuid().toString() : "");
            if (!run(command)) {
                warn("Vote #" + voteId + " : la commande '" + command + "' a echoue, " + entry.done
                        + "/" + commands.size() + " deja executee(s). Nouvel essai au prochain passage.");
                tell(player, config.messageBlocked);
                return false;
            }
            entry.done++;
            // The count is saved before the next command starts. A crash between two commands can
            // then replay at most the command that was running, never the earlier ones.
            save(); // À ne jamais rejouer : on note immédiatement la commande faite.
        }

        info("Recompense du vote #" + voteId + " distribuee a '" + username + "' (" + commands.size() + " commande(s)).");
        tell(player, config.messageRewardReceived);
        return true;
    }

    private boolean run(String command) {
        try {
            Boolean ok = callOnMainThread(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
            // A null result or false from dispatchCommand counts as a failure.
            return Boolean.TRUE.equals(ok);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            warn("Erreur d'execution de la commande : " + describe(e));
            return false;
        }
    }

    private <T> T callOnMainThread(Callable<T> task) throws Exception {
        Future<T> future = Bukkit.getScheduler().callSyncMethod(plugin, task);
        try {
            return future.get(config.requestTimeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Annulation tentée : si la tâche a déjà démarré côté serveur,
            // cancel() renvoie false et il faut bien attendre le résultat final.
            if (future.cancel(false)) {
                throw e;
            }
            return future.get();
        }
    }

    private OnlinePlayer findPlayer(String username) {
        try {
            return callOnMainThread(() -> {
                Player player = Bukkit.getPlayerExact(username);
                return player == null ? null : new OnlinePlayer(player.getUniqueId());
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            warn("Recherche du joueur '" + username + "' impossible : " + describe(e));
            return null;
        }
    }

    private void tell(OnlinePlayer player, String message) {
        if (player == null || message == null || message.isBlank()) {
            return;
        }
        try {
            // The message is queued, not awaited. The player is looked up again by UUID when it
            // runs because they may have left.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(player.uuid());
                if (target != null) {
                    target.sendMessage(message);
                }
            });
        } catch (RuntimeException e) {
            // Le message au joueur ne doit jamais bloquer l'acquittement.
            warn("Message au joueur impossible : " + describe(e));
        }
    }

    /**
     * Acquitte le vote auprès de GameRank ; en cas de succès, il est noté
     * comme réclamé localement.
     */
    private void claim(long voteId, String reward) {
        try {
            String body = MiniJson.stringify(Map.of("reward", reward));
            HttpResponse<String> response = send(request("/votes/" + voteId + "/claim")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build());
            int status = response.statusCode();
            // 2xx : acquitté. 409 : déjà acquitté. 404 : le vote n'existe
            // plus : ne pas le redemander indéfiniment.
            // Seules les autres erreurs justifient un nouvel essai.
            if (status / 100 == 2 || status == 409 || status == 404) {
                markClaimed(voteId);
                info("Vote #" + voteId + " valide aupres de GameRank (HTTP " + status + ").");
            } else {
                warn("Claim du vote #" + voteId + " refuse (HTTP " + status
                        + "), nouvel essai au prochain passage (la recompense n'est pas redonnee).");
            }
        } catch (Exception e) {
            warn("Claim du vote #" + voteId + " impossible : " + describe(e) + " (nouvel essai au prochain passage).");
        }
    }

    /**
     * Repère les votes dont la récompense a été distribuée mais qui ne sont
     * plus présents dans la réponse. Leur distribution étant faite, on peut
     * clore le dossier localement. Inutilisable si l'API a renvoyé une page
     * pleine, d'où le garde-fou.
     */
    private void reconcile(Set<Long> remoteIds, int returned) {
        // A full page of 100 may be cut short, so a vote missing from it is not proof that
        // GameRank dropped it; closing entries locally is only safe on a shorter page.
        if (returned >= API_PAGE_SIZE) {
            return;
        }
        List<Long> stale = new ArrayList<>();
        for (Map.Entry<Long, Entry> e : pending.entrySet()) {
            // Only rewarded entries are closed here, so nothing is lost. Unrewarded votes that
            // vanish stay pending and are never closed by this loop.
            if (e.getValue().rewarded && !remoteIds.contains(e.getKey())) {
                stale.add(e.getKey());
            }
        }
        for (long voteId : stale) {
            info("Vote #" + voteId + " recompense et plus liste par GameRank : cloture locale.");
            markClaimed(voteId);
        }
    }

    private void markClaimed(long voteId) {
        pending.remove(voteId);
        claimed.add(voteId);
        // On oublie les plus anciens votes réclamés pour garder le fichier
        // d'état petit.
        Iterator<Long> it = claimed.iterator();
        // LinkedHashSet iterates in insertion order, so the oldest claimed ids are removed first
        // until at most 5000 remain.
        while (claimed.size() > MAX_CLAIMED_HISTORY && it.hasNext()) {
            it.next();
            it.remove();
        }
        save();
    }

    private HttpRequest.Builder request(String path) {
        // The path is appended to apiUrl as is, so apiUrl must not end with a slash.
        return HttpRequest.newBuilder(URI.create(config.apiUrl + path))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds))
                .header("Authorization", "Bearer " + config.token)
                .header("Accept", "application/json")
                .header("User-Agent", "GameRankVotes-Minecraft/1.0");
    }

    private HttpResponse<String> send(HttpRequest request)
            throws java.io.IOException, InterruptedException {
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------- lecture API

    /**
     * Extrait les votes exploitables de la réponse. Les entrées malformées
     * ou une réponse sans liste de votes sont simplement ignorées.
     */
    private static List<Vote> parseVotes(String body) {
        Map<String, Object> root = MiniJson.parseObject(body);
        List<Vote> votes = new ArrayList<>();
        if (!(root.get("votes") instanceof List<?> list)) {
            return votes; // Aucune liste "votes" : rien à faire, sans erreur.
        }
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> fields)) {
                continue; // Entrée non exploitable.
            }
            // The id is taken with longValue(), so a fractional number is truncated.
            if (!(fields.get("id") instanceof Number id)) {
                continue; // Sans id, rien à réclamer : on ignore, sans bruit.
            }
            // A missing or non-string username becomes "", which handle() treats as a vote without
            // a username.
            String username = fields.get("username") instanceof String u ? u.trim() : "";
            votes.add(new Vote(id.longValue(), username));
        }
        return votes;
    }

    // ----------------------------------------------------------- état persistant

    private void loadState() {
        if (!Files.isRegularFile(stateFile)) {
            return;
        }
        try {
            Map<String, Object> doc = MiniJson.parseObject(Files.readString(stateFile, StandardCharsets.UTF_8));
            if (doc.get("pending") instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (e.getValue() instanceof Map<?, ?> field) {
                        Entry entry = new Entry(field.get("username") instanceof String u ? u : "");
                        entry.done = field.get("done") instanceof Number n ? n.intValue() : 0;
                        entry.rewarded = field.get("rewarded") instanceof Boolean b && b;
                        entry.skipped = field.get("skipped") instanceof String s ? s : null;
                        // A key that is not a number throws here and sends the whole load to the
                        // catch below.
                        pending.put(Long.parseLong(String.valueOf(e.getKey())), entry);
                    }
                }
            }
            if (doc.get("claimed") instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Number n) {
                        claimed.add(n.longValue());
                    }
                }
            }
        } catch (Exception e) {
            // État illisible : on conserve une copie pour diagnostic et
            // l'administrateur est prévenu.
            try {
                // The next save() overwrites state.json, so the unreadable file is copied first.
                // If copying fails, the load still goes on. Entries read before the error stay in
                // memory.
                Files.copy(stateFile, stateFile.resolveSibling("state.corrupt.json"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException ignored) {
            }
            error("state.json illisible (" + describe(e) + "), copie conservee dans state.corrupt.json.");
        }
    }

    private void save() {
        Map<String, Object> pendingDoc = new LinkedHashMap<>();
        for (Map.Entry<Long, Entry> e : pending.entrySet()) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("username", e.getValue().username);
            field.put("done", e.getValue().done);
            field.put("rewarded", e.getValue().rewarded);
            if (e.getValue().skipped != null) {
                field.put("skipped", e.getValue().skipped);
            }
            pendingDoc.put(Long.toString(e.getKey()), field);
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("pending", pendingDoc);
        doc.put("claimed", new ArrayList<>(claimed));
        try {
            Files.createDirectories(stateFile.getParent());
            // The document is written whole to a sibling temp file and then moved over state.json.
            // An interrupted write therefore touches only the temp file.
            Path temp = stateFile.resolveSibling("state.json.tmp");
            Files.writeString(temp, MiniJson.stringify(doc), StandardCharsets.UTF_8);
            Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            error("Impossible d'enregistrer state.json : " + describe(e));
        }
    }

    // -------------------------------------------------------------- journalisation

    /** Un échec se répète à chaque passage : seul le premier, puis un sur dix, est publié. */
    private void fail(String message) {
        consecutiveFailures++;
        // Logs failures 1, 10, 20, 30 and so on, so a long outage does not flood the log.
        if (consecutiveFailures == 1 || consecutiveFailures % 10 == 0) {
            error(message + " (" + consecutiveFailures + " echec(s) consecutif(s))");
        }
    }

    private void info(String message) {
        logger.log(Level.INFO, message);
    }

    private void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    private void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        // For example "IOException: Connection reset", or just "IOException" when there is no
        // message.
        return throwable.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    // ----------------------------------------------------------------- types

    private record Vote(long id, String username) {
    }

    private record OnlinePlayer(UUID uuid) {
    }

    /** Avancement d'un vote : quelles commandes ont déjà été faites. */
    private static final class Entry {
        final String username;
        /**
         * Number of reward commands already run for this vote.
         */
        int done;
        boolean rewarded;
        /** Renseigné pour un vote validé sans récompense ; envoyé au claim à la place de la récompense. */
        String skipped;

        Entry(String username) {
            this.username = username;
        }
    }
}
