/*
 * Plugin entry point. onEnable writes the default config if it is missing, builds the settings and
 * the manager (which loads saved sessions), wires the drs command and the listener, and only then
 * starts the tick timer. onDisable stops the timer and saves.
 */
package me.example.deathrecoveryspectator;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DeathRecoverySpectatorPlugin extends JavaPlugin {
    private DeathRecoveryManager recoveryManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        PluginSettings settings = new PluginSettings(this);
        recoveryManager = new DeathRecoveryManager(this, settings);

        PluginCommand command = getCommand("drs");
        if (command == null) {
            throw new IllegalStateException("Command 'drs' is missing from plugin.yml");
        }
        DeathRecoveryCommand commandHandler = new DeathRecoveryCommand(this, settings);
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);

        getServer().getPluginManager().registerEvents(new DeathRecoveryListener(this, recoveryManager), this);
        recoveryManager.start();

        getLogger().info("DeathRecoverySpectator enabled.");
    }

    @Override
    public void onDisable() {
        // recoveryManager is null when onEnable failed before the manager was created.
        if (recoveryManager != null) {
            recoveryManager.stop();
        }
    }
}
