// Stand-in for the Paper API.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    // As on a server, false from the executor sends the usage.
    public boolean execute(CommandSender sender, String label, String[] args) {
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer, Paper tries the executor and then online player names; this stub
        // gives an empty list.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
