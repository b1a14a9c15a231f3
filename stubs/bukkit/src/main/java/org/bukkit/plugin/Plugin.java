package org.bukkit.plugin;

import java.util.logging.Logger;

/** Stand-in for Bukkit's plugin type. */
public interface Plugin {

    Logger getLogger();
}
