// Stand-in for the Paper server.
package me.example.standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

// The console, and the base of each player.
public class StandInSender implements CommandSender {
    static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();

    private final String name;
    public final List<String> messages = new ArrayList<>();

    StandInSender(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    // Printed when sent, with its & codes, for example "[Alex] &cYou died.".
    @Override
    public void sendMessage(Component message) {
        messages.add(AMPERSAND.serialize(message));
        System.out.println("[" + name + "] " + messages.getLast());
    }
}
