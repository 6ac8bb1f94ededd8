package me.example.deathrecoveryspectator;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathRecoveryCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final PluginSettings settings;

    public DeathRecoveryCommand(JavaPlugin plugin, PluginSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /**
     * Anything but "reload" returns false, so the server sends the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }

        // PluginSettings reads the configuration on every call, so the new values apply at once.
        plugin.reloadConfig();
        sender.sendMessage(settings.message("reloaded"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && "reload".startsWith(args[0].toLowerCase())) {
            return List.of("reload");
        }
        return List.of();
    }
}
