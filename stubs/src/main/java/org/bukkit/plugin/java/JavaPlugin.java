// Stand-in for the Paper API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    // Called by the server before onEnable, with the commands that plugin.yml declares.
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    // Copies the bundled config.yml only when the data folder has none.
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        // A missing bundled config.yml gives NullPointerException here; Paper throws
        // IllegalArgumentException.
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            Files.copy(bundled, file.toPath());
        } catch (IOException exception) {
            // Paper logs a failed copy instead.
            throw new UncheckedIOException(exception);
        }
    }

    public void reloadConfig() {
        // Paper also sets the bundled config.yml as defaults, which this skips.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }
}
