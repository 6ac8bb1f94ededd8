// Stand-in for the Paper API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

// A section is a view of the same nested maps, so a change through it shows in the whole file.
public class YamlConfiguration extends FileConfiguration {
    // An ItemStack is written as "!item {amount: 3, type: DIAMOND}" and read back as an ItemStack.
    private static final Tag ITEM_TAG = new Tag("!item");
    private static final Yaml YAML = createYaml();

    private final Map<String, Object> root;
    private final String path;

    public YamlConfiguration() {
        this(new LinkedHashMap<>(), "");
    }

    private YamlConfiguration(Map<String, Object> root, String path) {
        this.root = root;
        this.path = path;
    }

    // As on a server, a file that cannot be read is logged and gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> data = YAML.load(reader);
            return new YamlConfiguration(data == null ? new LinkedHashMap<>() : data, "");
        } catch (IOException | RuntimeException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, exception);
            return new YamlConfiguration();
        }
    }

    @Override
    public void save(File file) throws IOException {
        // Paper creates missing parent folders first; here a missing folder makes the write throw.
        Files.writeString(file.toPath(), YAML.dump(root));
    }

    // Only the keys at this level: the plug-in asks for no deeper ones.
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map
                ? new YamlConfiguration((Map<String, Object>) map, this.path.isEmpty() ? path : this.path + "." + path)
                : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    // Numbers of any width are accepted: YAML reads 5 as an Integer and 1765000000000 as a Long.
    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        // Paper keeps only strings and primitive wrappers and returns a modifiable list; this maps
        // every element, null to "null", into an unmodifiable one.
        return getList(path, List.of()).stream().map(String::valueOf).toList();
    }

    // Creates the sections on the way; null removes the value.
    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            // Paper replaces a value that is not a section and creates nothing when removing; here
            // such a value throws ClassCastException, and a removal still leaves empty sections.
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    private static Yaml createYaml() {
        SafeConstructor constructor = new SafeConstructor(new LoaderOptions()) {
            {
                yamlConstructors.put(ITEM_TAG, new AbstractConstruct() {
                    @Override
                    public Object construct(Node node) {
                        Map<Object, Object> item = constructMapping((MappingNode) node);
                        return new ItemStack(Material.valueOf((String) item.get("type")), ((Number) item.get("amount")).intValue());
                    }
                });
            }
        };
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Representer representer = new Representer(options) {
            {
                representers.put(ItemStack.class, data -> representMapping(ITEM_TAG, Map.of(
                        "type", ((ItemStack) data).getType().name(),
                        "amount", ((ItemStack) data).getAmount()
                ), DumperOptions.FlowStyle.FLOW));
            }
        };
        return new Yaml(constructor, representer, options);
    }
}
