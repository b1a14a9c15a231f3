package com.hypixel.hytale.server.core.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.Universe;

/**
 * Stand-in for a Hytale server's start, run in a server folder: starts every mods/*.jar by its
 * manifest.json, then reads console lines: {@code join NAME}, {@code quit NAME}, {@code stop}, or a
 * console command.
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, HostRunner.class.getClassLoader());
            String manifest;
            try (InputStream in = loader.findResource("manifest.json").openStream()) {
                manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String name = field(manifest, "Name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(field(manifest, "Main"))
                    .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(Path.of("mods", name)));
            start(plugin);
            plugins.add(plugin);
            System.out.println("Plugin " + name + " " + field(manifest, "Version") + " demarre.");
        }
        System.out.println("Serveur pret. Console : join NOM | quit NOM | stop | commande");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            console(line.trim());
        }
        plugins.forEach(JavaPlugin::shutdown);
        System.out.println("Serveur arrete.");
        System.exit(0);
    }

    /** Comme l'hote : setup() puis start() ; l'univers repond ensuite. */
    public static void start(JavaPlugin plugin) {
        plugin.setup();
        plugin.start();
        Universe.boot();
    }

    /** Une ligne de console. */
    public static void console(String line) {
        String[] words = line.split(" ", 2);
        if (words.length == 2 && words[0].equals("join")) {
            Universe.get().join(words[1]);
        } else if (words.length == 2 && words[0].equals("quit")) {
            Universe.get().quit(words[1]);
        } else if (!line.isEmpty()) {
            CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line);
        }
    }

    private static String field(String manifest, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(manifest);
        return value.find() ? value.group(1) : null;
    }
}
