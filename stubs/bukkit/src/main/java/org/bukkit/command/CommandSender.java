package org.bukkit.command;

/** Stand-in for Bukkit's command sender: whoever a command's output goes to. */
public interface CommandSender {

    void sendMessage(String message);
}
