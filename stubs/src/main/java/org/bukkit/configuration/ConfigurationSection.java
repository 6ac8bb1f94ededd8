// Stand-in for the Paper API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    double getDouble(String path);

    double getDouble(String path, double def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    void set(String path, Object value);

    String getCurrentPath();
}
