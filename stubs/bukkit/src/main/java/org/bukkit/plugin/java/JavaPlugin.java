package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's JavaPlugin: a name, a data folder and a logger printing
 * {@code LEVEL [name] message}. The host calls init() before onEnable().
 */
public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private Logger logger;

    /** Appele par l'hote avec le nom de plugin.yml et le dossier plugins/&lt;nom&gt;/. */
    public final void init(String name, File dataFolder) {
        this.dataFolder = dataFolder;
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                System.out.println(record.getLevel() + " [" + name + "] " + record.getMessage());
            }
        };
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
