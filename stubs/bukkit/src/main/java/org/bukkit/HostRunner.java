package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a Bukkit server's start, run in a server folder: enables every plugins/*.jar by its
 * plugin.yml, then reads console lines: {@code join NAME}, {@code quit NAME}, {@code stop}, or a
 * console command.
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, HostRunner.class.getClassLoader());
            Map<String, String> description = new HashMap<>();
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String[] pair = line.split(":", 2);
                    if (pair.length == 2) {
                        description.put(pair[0].trim(), pair[1].trim());
                    }
                }
            }
            String name = description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance();
            plugin.init(name, new File("plugins", name));
            onServerThread(plugin::onEnable);
            plugins.add(plugin);
            System.out.println("Plugin " + name + " " + description.get("version") + " active.");
        }
        System.out.println("Serveur pret. Console : join NOM | quit NOM | stop | commande");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            console(line.trim());
        }
        for (JavaPlugin plugin : plugins) {
            onServerThread(plugin::onDisable);
        }
        System.out.println("Serveur arrete.");
        System.exit(0);
    }

    /** Une ligne de console, executee sur le thread serveur. */
    public static void console(String line) throws Exception {
        String[] words = line.split(" ", 2);
        onServerThread(() -> {
            if (words.length == 2 && words[0].equals("join")) {
                Bukkit.ONLINE.put(words[1].toLowerCase(Locale.ROOT), new Player(words[1]));
                System.out.println(words[1] + " a rejoint le serveur.");
            } else if (words.length == 2 && words[0].equals("quit")) {
                Bukkit.ONLINE.remove(words[1].toLowerCase(Locale.ROOT));
                System.out.println(words[1] + " a quitte le serveur.");
            } else if (!line.isEmpty()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            }
        });
    }

    private static void onServerThread(Runnable task) throws Exception {
        Bukkit.getScheduler().callSyncMethod(null, () -> {
            task.run();
            return null;
        }).get();
    }
}
