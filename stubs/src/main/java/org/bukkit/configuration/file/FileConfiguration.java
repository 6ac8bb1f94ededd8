// Stand-in for the Paper API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * save is abstract here, while Bukkit's FileConfiguration implements save(File) itself by writing
 * saveToString() to the file.
 */
public abstract class FileConfiguration implements ConfigurationSection {
    public abstract void save(File file) throws IOException;
}
