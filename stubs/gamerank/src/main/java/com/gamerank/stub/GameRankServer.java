package com.gamerank.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the GameRank API, served on this machine (localhost only). Votes are added on the
 * console: {@code vote NAME}, or {@code vote} alone for a vote without a username.
 *
 * <p>Usage : {@code java -jar gamerank-stub-1.0.jar TOKEN [PORT]} (port 8080 par defaut).
 */
public final class GameRankServer {

    private static final Pattern CLAIM_PATH = Pattern.compile("/votes/(\\d+)/claim");
    private static final Pattern REWARD = Pattern.compile("\"reward\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final int PAGE_SIZE = 100;

    private final String token;
    private final HttpServer server;
    /** Votes non reclames, du plus ancien au plus recent : id -> pseudo (null si aucun). */
    private final Map<Long, String> unclaimed = new LinkedHashMap<>();
    private long nextId = 1;

    public GameRankServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/votes", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage : java -jar gamerank-stub-1.0.jar TOKEN [PORT]");
            return;
        }
        GameRankServer api = new GameRankServer(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args[0]);
        System.out.println("API GameRank (stand-in) sur http://localhost:" + api.port() + ". Console : vote NOM | vote");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].equals("vote")) {
                api.vote(words.length > 1 ? words[1] : null);
            } else if (!line.isBlank()) {
                System.out.println("Commandes : vote NOM | vote");
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Ajoute un vote ; username null pour un vote sans pseudo. */
    public synchronized long vote(String username) {
        long id = nextId++;
        unclaimed.put(id, username);
        System.out.println("Vote #" + id + " ajoute" + (username == null ? " sans pseudo." : " pour '" + username + "'."));
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Matcher claim = CLAIM_PATH.matcher(path);
        int status;
        String reply;
        synchronized (this) {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = "{\"error\":\"token invalide\"}";
            } else if (exchange.getRequestMethod().equals("GET") && path.equals("/votes")) {
                StringJoiner votes = new StringJoiner(",", "{\"votes\":[", "]}");
                unclaimed.entrySet().stream().limit(PAGE_SIZE).forEach(e -> votes.add("{\"id\":" + e.getKey()
                        + (e.getValue() == null ? "" : ",\"username\":\"" + escape(e.getValue()) + "\"") + "}"));
                status = 200;
                reply = votes.toString();
            } else if (exchange.getRequestMethod().equals("POST") && claim.matches()) {
                long id = Long.parseLong(claim.group(1));
                if (id <= 0 || id >= nextId) {
                    status = 404;
                    reply = "{\"error\":\"vote inconnu\"}";
                } else if (!unclaimed.containsKey(id)) {
                    status = 409;
                    reply = "{\"error\":\"vote deja reclame\"}";
                } else {
                    unclaimed.remove(id);
                    Matcher reward = REWARD.matcher(body);
                    System.out.println("Vote #" + id + " reclame : " + (reward.find() ? reward.group(1) : "(sans reward)"));
                    status = 200;
                    reply = "{\"claimed\":true}";
                }
            } else {
                status = 404;
                reply = "{\"error\":\"introuvable\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
