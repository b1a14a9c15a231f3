package com.lordavel.votes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.gamerank.stub.GameRankServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Les taches d'un plugin, jouees par chaque module a travers son GameRankVotesPlugin, son hote
 * stand-in et l'API GameRank stand-in ; les consoles sont lues comme un administrateur les lit.
 */
abstract class VoteJobs {

    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    @TempDir
    Path dir;
    GameRankServer api;
    int port;
    /** Notre propre API, pour les statuts que le stand-in ne donne jamais. */
    HttpServer fake;
    volatile String fakeVotes;
    volatile int fakeListStatus = 200;
    volatile int fakeClaimStatus = 200;
    final List<Object> fakeRewards = new CopyOnWriteArrayList<>();
    private final List<String> joined = new ArrayList<>();

    /** Demarre le plugin sur ce dossier de donnees, comme l'hote. */
    abstract void enable(Path dataFolder) throws Exception;

    abstract void disable();

    /** Un passage de VoteService, comme le minuteur du plugin, puis les taches de l'hote qu'il a laissees. */
    abstract void poll() throws Exception;

    /** Une ligne de la console de l'hote. */
    abstract void console(String line) throws Exception;

    abstract String uuid(String username);

    @BeforeAll
    static void readConsole() {
        System.setOut(new PrintStream(CONSOLE, true, StandardCharsets.UTF_8));
    }

    @BeforeEach
    void startApi() throws IOException {
        CONSOLE.reset();
        api = new GameRankServer(0, "secret");
        port = api.port();
    }

    @AfterEach
    void stopAll() throws Exception {
        disable();
        api.stop();
        if (fake != null) {
            fake.stop(0);
        }
        for (String username : joined) {
            console("quit " + username);
        }
    }

    /** Ecrit config.json comme l'administrateur (token, apiUrl, une commande) puis demarre. */
    void start(String settings) throws Exception {
        Files.writeString(dir.resolve("config.json"), "{\"apiUrl\":\"http://localhost:" + port
                + "\",\"token\":\"secret\",\"pollIntervalSeconds\":3600,\"rewardCommands\":[\"give {username} diamond 1\"]"
                + (settings.isEmpty() ? "" : "," + settings) + "}");
        enable(dir);
    }

    void restart(String settings) throws Exception {
        disable();
        start(settings);
    }

    void join(String username) throws Exception {
        console("join " + username);
        joined.add(username);
    }

    void fake(String votes) throws IOException {
        fakeVotes = votes;
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/votes", exchange -> {
            boolean claim = exchange.getRequestMethod().equals("POST");
            if (claim) {
                fakeRewards.add(MiniJson.parseObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).get("reward"));
            }
            byte[] reply = (claim ? "{}" : fakeVotes).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(claim ? fakeClaimStatus : fakeListStatus, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        fake.start();
        port = fake.getAddress().getPort();
    }

    static String out() {
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    static int count(String text) {
        return out().split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void startWritesDefaultConfigThenPollsEveryInterval() throws Exception {
        enable(dir);
        try (InputStream shipped = VoteConfig.class.getResourceAsStream("/config.json")) {
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8), Files.readString(dir.resolve("config.json")));
        }
        restart("\"pollIntervalSeconds\":1");
        join("Steve");
        api.vote("Steve");
        for (int i = 0; i < 100 && !out().contains("Vote #1 reclame"); i++) {
            Thread.sleep(50);
        }
        assertTrue(out().contains("Vote #1 reclame : give {username} diamond 1"));
    }

    @Test
    void onlineVoterIsRewardedThenClaimed() throws Exception {
        start("\"rewardCommands\":[\"give {username} diamond 1\",\"say {username} {vote_id} {uuid}\"]");
        join("Steve");
        api.vote("Steve");
        poll();
        assertTrue(out().contains("Commande : give Steve diamond 1"));
        assertTrue(out().contains("Commande : say Steve 1 " + uuid("Steve")));
        assertTrue(out().contains("Message a Steve : Merci pour ton vote ! Ta recompense a ete distribuee."));
        assertTrue(out().contains("Vote #1 reclame : give {username} diamond 1 ; say {username} {vote_id} {uuid}"));
    }

    @Test
    void offlineVoterWaitsUntilJoin() throws Exception {
        start("");
        api.vote("Alex");
        poll();
        assertFalse(out().contains("Commande :"));
        assertFalse(out().contains("reclame"));
        join("Alex");
        poll();
        assertTrue(out().contains("Commande : give Alex diamond 1"));
        assertTrue(out().contains("Vote #1 reclame"));
    }

    @Test
    void failingCommandBlocksThenResumesAtIt() throws Exception {
        start("\"rewardCommands\":[\"give {username} diamond 1\",\"oops {username}\",\"say merci {username}\"]");
        join("Steve");
        api.vote("Steve");
        poll();
        poll();
        assertEquals(2, count("Commande inconnue : oops Steve"));
        assertTrue(out().contains("Message a Steve : Ta recompense n'a pas pu etre distribuee"));
        restart("\"rewardCommands\":[\"give {username} diamond 1\",\"say bonus {username}\",\"say merci {username}\"]");
        poll();
        assertEquals(1, count("Commande : give Steve"));
        assertTrue(out().contains("Commande : say bonus Steve"));
        assertTrue(out().contains("Commande : say merci Steve"));
        assertTrue(out().contains("Vote #1 reclame"));
    }

    @Test
    void claimedVoteIsNeverRewardedAgainAfterRestartAndCorruptStateStartsClean() throws Exception {
        fake("{\"votes\":[{\"id\":1,\"username\":\"Steve\"}]}");
        start("");
        join("Steve");
        poll();
        restart("");
        poll();
        assertEquals(1, count("Commande : give Steve"));
        assertEquals(List.of("give {username} diamond 1", "deja distribue"), fakeRewards);
        disable();
        Files.writeString(dir.resolve("state.json"), "{\"pending\":{\"x\":{}}}");
        start("");
        poll();
        assertEquals("{\"pending\":{\"x\":{}}}", Files.readString(dir.resolve("state.corrupt.json")));
        assertTrue(out().contains("state.json illisible"));
        assertEquals(2, count("Commande : give Steve"));
    }

    @Test
    void votesWithoutSafeUsernameAreClaimedWithoutCommand() throws Exception {
        start("\"claimVotesWithoutUsername\":false");
        String longest = "a.b-c_" + "x".repeat(26);
        join(longest);
        api.vote(null);
        api.vote("Bad;Name");
        api.vote("x".repeat(33));
        api.vote(longest);
        poll();
        assertFalse(out().contains("Vote #1 reclame"));
        assertTrue(out().contains("Vote #2 reclame : aucune (pseudo invalide)"));
        assertTrue(out().contains("Vote #3 reclame : aucune (pseudo invalide)"));
        assertTrue(out().contains("Commande : give " + longest + " diamond 1"));
        assertEquals(1, count("Commande :"));
        restart("");
        poll();
        assertTrue(out().contains("Vote #1 reclame : aucune (vote sans pseudo)"));
    }

    @Test
    void apiErrorsAreLoggedFirstAndEveryTenthTime() throws Exception {
        fake("{\"votes\":[]}");
        fakeListStatus = 401;
        start("");
        poll();
        assertTrue(out().contains("Token GameRank refuse (401)"));
        fakeListStatus = 500;
        for (int i = 0; i < 9; i++) {
            poll();
        }
        assertEquals(2, count("echec(s) consecutif(s)"));
        assertTrue(out().contains("GameRank a repondu HTTP 500 lors de la lecture des votes. (10 echec(s)"));
        fakeListStatus = 200;
        poll();
        assertTrue(out().contains("Connexion a GameRank retablie apres 10 echec(s)."));
        fake.stop(0);
        poll();
        assertTrue(out().contains("Impossible de recuperer les votes GameRank"));
    }

    @Test
    void failedClaimIsRetriedAloneUntilClosed() throws Exception {
        fake("{\"votes\":[{\"id\":1,\"username\":\"Steve\"}]}");
        fakeClaimStatus = 500;
        start("\"claimVotesWithoutUsername\":false");
        join("Steve");
        poll();
        poll();
        assertEquals(1, count("Commande : give Steve"));
        assertEquals(2, fakeRewards.size());
        // A full page that lacks vote 1 proves nothing: it stays pending.
        StringJoiner page = new StringJoiner(",", "{\"votes\":[", "]}");
        for (int id = 1000; id < 1100; id++) {
            page.add("{\"id\":" + id + "}");
        }
        fakeVotes = page.toString();
        poll();
        assertFalse(out().contains("cloture locale"));
        fakeVotes = "{\"votes\":[]}";
        poll();
        assertTrue(out().contains("Vote #1 recompense et plus liste par GameRank : cloture locale."));
        for (int status : new int[] {404, 409}) {
            fakeClaimStatus = status;
            fakeVotes = "{\"votes\":[{\"id\":" + status + ",\"username\":\"Steve\"}]}";
            poll();
            assertTrue(out().contains("Vote #" + status + " valide aupres de GameRank (HTTP " + status + ")."));
        }
    }

    @Test
    void claimedHistoryKeepsTheNewestFiveThousand() throws Exception {
        StringJoiner claimed = new StringJoiner(",", "{\"pending\":{},\"claimed\":[", "]}");
        for (int id = 1; id <= 5000; id++) {
            claimed.add(Integer.toString(id));
        }
        Files.writeString(dir.resolve("state.json"), claimed.toString());
        fake("{\"votes\":[{\"id\":5001,\"username\":\"Steve\"}]}");
        start("");
        join("Steve");
        poll();
        List<?> kept = (List<?>) MiniJson.parseObject(Files.readString(dir.resolve("state.json"))).get("claimed");
        assertEquals(5000, kept.size());
        assertEquals(2L, kept.get(0));
        assertEquals(5001L, kept.get(4999));
    }
}
