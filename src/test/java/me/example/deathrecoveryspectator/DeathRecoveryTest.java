package me.example.deathrecoveryspectator;

import java.io.File;
import java.util.List;
import java.util.UUID;

import me.example.standin.Console;
import me.example.standin.StandInPlayer;
import me.example.standin.StandInServer;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test loads the plug-in in the stand-in server and drives it with console lines.
 */
final class DeathRecoveryTest {
    private static final String DIED = "&cYou died. Find your death spot to get part of your items back.";
    private static final String EXPIRED = "&cTime ran out: your items dropped at your death spot.";

    @TempDir
    File folder;
    private File data;
    private Console console;
    private StandInPlayer alex;

    @BeforeEach
    void start() throws Exception {
        console = new Console(folder);
        data = new File(folder, "plugins/DeathRecoverySpectator");
        // The tick lets tasks the plug-in queued on join run before the test body.
        run("join Alex", "tick 1");
        alex = server().player("Alex");
    }

    @Test
    void startWritesConfigAndStopSavesSessions() throws Exception {
        assertTrue(new File(data, "config.yml").isFile());
        run("stop");
        assertTrue(new File(data, "deaths.yml").isFile());
    }

    @Test
    void deathKeepsWholeInventoryInSavedSession() throws Exception {
        // Alex has one stack each in storage, armour and off-hand. Three saved items and an empty
        // world show that all three regions went into the session and none dropped.
        run("give Alex DIAMOND 3", "give Alex IRON_HELMET 1 armor", "give Alex SHIELD 1 offhand", "die Alex");
        assertEquals(List.of(), alex.inventory.contents());
        assertEquals(0, server().world("world").items.size());
        assertEquals(3, deaths().getList("deaths." + alex.getUniqueId() + ".items", List.of()).size());
    }

    @Test
    void unwritableDeathsFileDropsItemsAtDeathSpot() throws Exception {
        // A directory named deaths.yml makes saving fail, and the session's items must then drop
        // at the death spot, 20 64 20.
        assertTrue(new File(data, "deaths.yml").mkdirs());
        run("give Alex DIAMOND 3", "tp Alex world 20 64 20", "die Alex");
        assertEquals("[DroppedItem[location=20.0 64.0 20.0 yaw 0, stack=DIAMOND x3]]", server().world("world").items.toString());
    }

    @Test
    void secondDeathDropsFirstSessionItemsAtItsSpot() throws Exception {
        dieWith(1);
        // The STONE starts the new session, so the only drop is the first death's DIRT, at its own
        // spot 20 64 20.
        run("give Alex STONE 1", "tp Alex world 40 64 40", "die Alex");
        assertEquals("[DroppedItem[location=20.0 64.0 20.0 yaw 0, stack=DIRT x1]]", server().world("world").items.toString());
    }

    @Test
    void respawnEntersBlindSearchModeAtSpectatorSpawn() throws Exception {
        dieWith(1);
        assertEquals(GameMode.SPECTATOR, alex.gameMode);
        assertTrue(alex.effects.containsKey(PotionEffectType.BLINDNESS));
        assertEquals("world 0.0 70.0 0.0 yaw 0", where(alex));
        assertEquals(DIED, alex.messages.getLast());
    }

    @Test
    void actionBarPointsRelativeToFacing() throws Exception {
        dieWith(1);
        // The spot is 10 blocks away along +Z, and yaw 0 faces +Z, which gives ↑. The seconds read
        // 120 or 119, because ticks sleep real time and the remainder is rounded up. The particles
        // sit one block above the spot.
        run("tp Alex world 20 64 10 0", "tick 5");
        assertTrue(alex.actionBar.matches("&e↑ &f10 blocks &7- &c1(19|20)s left"), alex.actionBar);
        assertTrue(server().world("world").particles.containsKey("END_ROD x3 at 20.0 65.0 20.0 yaw 0"));
        // Yaw -90 faces +X, which puts the spot on the right; yaw 180 faces -Z, which puts it
        // behind.
        run("tp Alex world 20 64 10 -90", "tick 5");
        assertTrue(alex.actionBar.startsWith("&e→"), alex.actionBar);
        run("tp Alex world 20 64 10 180", "tick 5");
        assertTrue(alex.actionBar.startsWith("&e↓"), alex.actionBar);
        run("tp Alex world_nether 20 64 10 0", "tick 5");
        assertTrue(alex.actionBar.startsWith("&e? &f∞ blocks"), alex.actionBar);
    }

    @Test
    void reachingDeathSpotReturnsThirtyPercent() throws Exception {
        dieWith(10);
        // Being 2 blocks away counts as reached. 30 percent of 10 stacks gives 3 back and the
        // other 7 drop, and Alex returns to survival at the world spawn.
        run("tp Alex world 20 64 22", "tick 5");
        assertEquals(GameMode.SURVIVAL, alex.gameMode);
        assertEquals("{}", alex.effects.toString());
        assertEquals("world 0.0 64.0 0.0 yaw 0", where(alex));
        assertEquals(3, alex.inventory.contents().size());
        assertEquals(7, server().world("world").items.size());
        assertEquals("", alex.actionBar);
        assertEquals("&aYou reached your death spot and recovered part of your items.", alex.messages.getLast());
    }

    @Test
    void returnedStackCountFollowsPercent() throws Exception {
        set("settings.recovery-percent", 0);
        // 0 percent of 2 stacks returns none, yet 30 percent of 1 stack returns it, so a fraction
        // is not rounded down to zero.
        dieWith(2);
        run("tp Alex world 20 64 20", "tick 5");
        assertEquals(0, alex.inventory.contents().size());
        set("settings.recovery-percent", 30);
        dieWith(1);
        run("tp Alex world 20 64 20", "tick 5");
        assertEquals(1, alex.inventory.contents().size());
    }

    @Test
    void expiryWhileOnlineDropsAllAndSendsToDeathWorldSpawn() throws Exception {
        set("settings.drop-time-seconds", 1);
        // 25 ticks sleep 1.25 s, past the 1 s limit. Both stacks drop in the nether, and Alex goes
        // to that world's spawn, 16 40 16.
        run("give Alex DIRT 1", "give Alex STONE 1", "tp Alex world_nether 20 40 20", "die Alex", "respawn Alex", "tick 25");
        assertEquals(2, server().world("world_nether").items.size());
        assertEquals(GameMode.SURVIVAL, alex.gameMode);
        assertEquals("world_nether 16.0 40.0 16.0 yaw 0", where(alex));
        assertEquals(EXPIRED, alex.messages.getLast());
    }

    @Test
    void expiryWhileOfflineResetsOnNextJoin() throws Exception {
        set("settings.drop-time-seconds", 1);
        dieWith(2);
        // Alex is offline when time runs out, but his items still drop, and his id waits in
        // pending-expired-cleanup until his next join resets him.
        run("quit Alex", "tick 25");
        assertEquals(2, server().world("world").items.size());
        assertEquals(List.of(alex.getUniqueId().toString()), deaths().getStringList("pending-expired-cleanup"));
        run("join Alex", "tick 1");
        assertEquals(GameMode.SURVIVAL, alex.gameMode);
        assertEquals(EXPIRED, alex.messages.getLast());
    }

    @Test
    void sessionsSurviveRestartAndResumeOrExpireOnJoin() throws Exception {
        dieWith(1);
        set("settings.drop-time-seconds", 1);
        // Stop has cleared the tasks, so these ticks only let 1.25 s pass. Bob's session, under
        // the 1 s limit, runs out while the server is down.
        run("join Bob", "tick 1", "give Bob STONE 1", "die Bob", "stop", "tick 25");
        YamlConfiguration deaths = deaths();
        deaths.set("deaths.not-a-uuid.world", "world");
        // Cara's session has run out in a world that is not loaded, so it must wait for that world.
        String cara = "deaths." + UUID.nameUUIDFromBytes("Cara".getBytes()) + ".world";
        String unloaded = UUID.randomUUID().toString();
        deaths.set(cara, unloaded);
        deaths.save(new File(data, "deaths.yml"));

        console = new Console(folder);
        run("join Alex", "join Bob", "tick 1");
        // The restart made new player objects; this local hides the field, which still holds the
        // old Alex.
        StandInPlayer alex = server().player("Alex");
        assertEquals(GameMode.SPECTATOR, alex.gameMode);
        // The session resumes on join, not on respawn, so Alex stands at the starting spawn, not
        // at y 70.
        assertEquals("world 0.0 64.0 0.0 yaw 0", where(alex));
        assertEquals(DIED, alex.messages.getLast());
        assertEquals(EXPIRED, server().player("Bob").messages.getLast());
        assertEquals(1, server().world("world").items.size());
        run("join Cara", "tick 1", "give Cara DIRT 1", "die Cara");
        // Cara's entry keeps its unloaded world id, and her new death adds one drop, raising the
        // count from 1 to 2.
        assertEquals(unloaded, deaths().getString(cara));
        assertEquals(2, server().world("world").items.size());
    }

    @Test
    void reloadCommandAppliesEditedConfig() throws Exception {
        // An unknown argument makes the command return false, so its plugin.yml usage goes back to
        // the console.
        run("cmd console drs foo");
        assertEquals("/drs reload", server().console.messages.getLast());
        assertEquals(List.of("reload"), server().tabComplete("console", "drs", new String[]{"re"}));
        set("messages.reloaded", "&bDone");
        // set ends with drs reload, whose reply already uses the edited text.
        assertEquals("&bDone", server().console.messages.getLast());
    }

    @Test
    void settingsAreHeldInRange() throws Exception {
        set("settings.recovery-percent", 150);
        set("settings.drop-time-seconds", 0);
        // 150 percent is held at 100, so all 3 stacks return.
        dieWith(3);
        run("tp Alex world 20 64 20", "tick 5");
        assertEquals(3, alex.inventory.contents().size());
        // A drop time of 0 is raised above zero: the session outlasts dieWith's tick but is gone
        // after 25 more ticks.
        dieWith(1);
        assertEquals(GameMode.SPECTATOR, alex.gameMode);
        run("tick 25");
        assertEquals(GameMode.SURVIVAL, alex.gameMode);
    }

    /**
     * Stack i holds i DIRT. The death is at 20 64 20 in world, followed by a respawn and one tick.
     */
    private void dieWith(int stacks) throws Exception {
        for (int i = 1; i <= stacks; i++) {
            run("give Alex DIRT " + i);
        }
        run("tp Alex world 20 64 20", "die Alex", "respawn Alex", "tick 1");
    }

    private void set(String path, Object value) throws Exception {
        File file = new File(data, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        run("cmd console drs reload");
    }

    private YamlConfiguration deaths() {
        return YamlConfiguration.loadConfiguration(new File(data, "deaths.yml"));
    }

    private static String where(StandInPlayer player) {
        return player.getWorld() + " " + player.location;
    }

    private StandInServer server() {
        return console.server;
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            console.execute(line);
        }
    }
}
