/*
 * Drives the NewbieGuard plugin end to end. Each test starts a StandInServer in a fresh folder,
 * types console lines into it and asserts on the text it prints. start and type clear the captured
 * output first, so each returns only what that step printed. restart stops and starts the server,
 * which writes players.yml in between. restartWithSavedTime edits that file while the server is
 * down to set a player's remaining time, and savedTimeCleared reads it after a save to check the
 * key is gone.
 */
package com.example.newbieguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Each job runs through the stand-in server, typed at its console as the README starts it. */
class NewbieGuardTest {
    /**
     * JUnit gives each test a new empty folder, so no players.yml or config.yml carries over from
     * another test.
     */
    @TempDir
    File run;
    /**
     * Timer tasks print here between typed commands too, which is why a test can read it straight
     * after a sleep without typing anything.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    private String start() throws Exception {
        output.reset();
        server = new StandInServer(run, new PrintStream(output, true, UTF_8));
        server.start();
        return output.toString(UTF_8);
    }

    private String restart() throws Exception {
        server.stop();
        return start();
    }

    private String type(String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            // command waits until the region thread has handled the line, so the output read
            // afterwards already holds every reply to it.
            server.command(line);
        }
        return output.toString(UTF_8);
    }

    private Path saved() {
        return run.toPath().resolve("players.yml");
    }

    /** Stops the server, sets the remaining time saved for its players, and starts it again. */
    private void restartWithSavedTime(String remainingMillis) throws Exception {
        server.stop();
        // Only the number after each saved remaining_millis key is replaced, for every player in
        // the file, so the plugin reads the new value on the next join.
        Files.writeString(saved(), Files.readString(saved()).replaceAll("remaining_millis': \\d+", "remaining_millis': " + remainingMillis));
        start();
    }

    private boolean savedTimeCleared() throws Exception {
        server.stop();
        // Looks for any millis key at all, so it passes only when the plugin removed the saved
        // time, not when it wrote zero.
        boolean cleared = !Files.readString(saved()).contains("millis");
        start();
        return cleared;
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void enableWritesTheBundledConfigAndKeepsAnEditedOne() throws Exception {
        assertTrue(start().contains("[NewbieGuard] NewbieGuard enabled (Folia)."));
        Path config = run.toPath().resolve("plugins/NewbieGuard/config.yml");
        String bundled = Files.readString(config);
        assertTrue(bundled.contains("protection-duration-minutes: 60"));
        // Restarting after editing the written file shows that saveDefaultConfig leaves an
        // existing config alone and that the new duration and display mode take effect.
        Files.writeString(config, bundled.replace("minutes: 60", "minutes: 5").replace("mode: auto", "mode: actionbar"));
        restart();
        String out = type("join Alice", "look Alice");
        assertTrue(out.contains("[Alice] You are protected from PvP for 5 minutes."));
        assertTrue(out.contains("Alice action bar: PvP Protection — Time left 5m 0s"));
    }

    @Test
    void newPlayerGetsACountdownBarColouredByTimeLeft() throws Exception {
        start();
        String out = type("join Alice", "look Alice", "join .Steve", "look .Steve");
        assertTrue(out.contains("[Alice] You are protected from PvP for 60 minutes."));
        assertTrue(out.contains("Alice boss bar: PvP Protection — Time left 60m 0s | "));
        assertTrue(out.contains("| GREEN"));
        // A Bedrock player's UUID marks a mobile player, who gets the action bar instead.
        assertTrue(out.contains(".Steve action bar: PvP Protection — Time left 60m 0s"));
        // Just over a second lets the timer update at least once, so 60m 0s becomes 59m 59s.
        Thread.sleep(1200);
        assertTrue(type("look Alice").contains("Time left 59m 59s"));
        // Giving 3 minutes replaces the running 60-minute timer rather than adding to it.
        assertTrue(type("newbie give Alice 3", "look Alice").contains("Time left 3m 0s | "));
        assertTrue(type("look Alice").contains("| RED"));
    }

    @Test
    void hitsOnAProtectedPlayerAreBlockedUnlessBypassed() throws Exception {
        start();
        // Bob loses his own protection first so that only Alice is protected while he attacks.
        type("join Alice", "join Bob", "newbie remove Bob");
        String out = type("hit Bob Alice", "hit Bob Alice", "shoot Bob Alice");
        // Splitting with limit -1 keeps trailing empty parts, so the match count is length minus
        // 1: the warning reaches Bob once even though all three attacks, the arrow included, are
        // cancelled.
        assertEquals(1, out.split("\\[Bob] That player is new and protected from PvP.", -1).length - 1);
        assertEquals(3, out.split(": cancelled", -1).length - 1);
        // Mobs, a mob's arrow and Alice shooting herself all deal damage, and the status line
        // afterwards shows that her own shot did not cost her protection.
        out = type("hit Zombie Alice", "shoot Skeleton Alice", "shoot Alice Alice", "as Alice newbie");
        assertEquals(3, out.split(": damage dealt", -1).length - 1);
        assertTrue(out.contains("[Alice] Your PvP protection ends in"));
        assertTrue(type("perm Bob newbie.bypass", "hit Bob Alice").contains("Bob hits Alice: damage dealt"));
    }

    @Test
    void aProtectedAttackerLosesProtection() throws Exception {
        start();
        // Bob is also new, so Alice's hit on him is cancelled, yet she still loses her protection
        // and Bob's hit back lands.
        String out = type("join Alice", "join Bob", "hit Alice Bob", "look Alice", "hit Bob Alice");
        assertTrue(out.contains("[Alice] You attacked a player, so your PvP protection is gone."));
        assertTrue(out.contains("Alice hits Bob: cancelled"));
        assertTrue(out.contains("Alice action bar: none"));
        assertTrue(out.contains("Bob hits Alice: damage dealt"));
    }

    @Test
    void aProtectedPlayerKeepsTheirInventoryOnDeath() throws Exception {
        start();
        String out = type("join Alice", "join Bob", "newbie remove Bob", "die Alice", "die Bob");
        assertTrue(out.contains("Alice died, keeps [stone_sword, bread], drops []"));
        assertTrue(out.contains("Bob died, keeps [], drops [stone_sword, bread]"));
    }

    @Test
    void theTimerPausesWhileOfflineAndStaleTimeIsCleared() throws Exception {
        start();
        type("join Alice", "quit Alice");
        Thread.sleep(1500);
        // Rejoining after 1.5 seconds offline still shows 60m 0s and no welcome line, so the timer
        // was paused and resumed rather than restarted.
        String out = type("join Alice", "look Alice");
        assertFalse(out.contains("You are protected"));
        assertTrue(out.contains("Alice boss bar: PvP Protection — Time left 60m 0s"));
        type("quit Alice");
        // A saved remaining time of zero must not restore protection, and the plugin must delete
        // the key rather than keep it.
        restartWithSavedTime("0");
        assertTrue(type("join Alice", "look Alice").contains("Alice action bar: none"));
        assertTrue(savedTimeCleared());
    }

    @Test
    void protectionExpiresWhenTheTimeRunsOut() throws Exception {
        start();
        type("join Alice");
        restartWithSavedTime("1500");
        // 1500 ms left shows as 2s, with no minutes part below one minute.
        assertTrue(type("join Alice", "look Alice").contains("Time left 2s"));
        // 2.6 seconds covers the 1.5 seconds left plus timer slack; the end message comes from a
        // timer task, so it is read from the raw output.
        Thread.sleep(2600);
        assertTrue(output.toString(UTF_8).contains("[Alice] Your PvP protection has ended."));
        assertTrue(type("look Alice").contains("Alice action bar: none"));
        assertTrue(savedTimeCleared());
    }

    @Test
    void adminsGiveAndRemoveProtectionAndPlayersSeeTheirTime() throws Exception {
        start();
        String out = type("join Alice", "join Bob", "as Alice newbie", "newbie give Bob 7", "look Bob");
        assertTrue(out.contains("[Alice] Your PvP protection ends in 60m 0s."));
        assertTrue(out.contains("[CONSOLE] Gave Bob PvP protection for 7 minutes."));
        assertTrue(out.contains("Bob boss bar: PvP Protection — Time left 7m 0s | "));
        assertTrue(out.contains("| YELLOW"));
        // give with no minutes uses the configured default, which shows as 60m 0s.
        out = type("newbie remove Bob", "as Bob newbie", "newbie give Bob", "as Bob newbie");
        assertTrue(out.contains("[Bob] An admin removed your PvP protection."));
        assertTrue(out.contains("[Bob] You are not protected from PvP."));
        assertTrue(out.contains("[Bob] Your PvP protection ends in 60m 0s."));
    }

    @Test
    void wrongCommandInputIsRefusedAndChangesNothing() throws Exception {
        start();
        type("join Alice", "join Bob", "newbie remove Bob");
        // Bob has no protection beforehand, so his last status line proves that none of the
        // refused gives took effect.
        String out = type("newbie give Bob abc", "newbie give Bob -2", "newbie give Nobody", "as Bob newbie give Alice",
                "newbie what", "newbie", "as Bob newbie");
        assertTrue(out.contains("[CONSOLE] Minutes must be a positive whole number."));
        assertTrue(out.contains("[CONSOLE] No online player named Nobody."));
        assertTrue(out.contains("[Bob] You do not have permission to do that."));
        assertTrue(out.contains("[CONSOLE] Unknown subcommand: what. Use give or remove."));
        assertTrue(out.contains("[CONSOLE] Usage: /newbie <give|remove> <player> [minutes]"));
        assertTrue(out.contains("[Bob] You are not protected from PvP."));
        assertFalse(out.contains("Gave"));
        // Without newbie.admin Bob gets an empty list; each tab line prints the returned List, so
        // two lookups give two lines.
        assertEquals("[]\n", type("tab Bob newbie g"));
        assertEquals("[give]\n[Bob]\n", type("perm Alice newbie.admin", "tab Alice newbie g", "tab Alice newbie give B"));
    }

    @Test
    void stoppingTheServerSavesRunningTimers() throws Exception {
        start();
        type("join Alice");
        assertTrue(restart().contains("[NewbieGuard] NewbieGuard enabled (Folia)."));
        String out = type("join Alice", "look Alice");
        // No welcome line after the restart shows that players.yml marked Alice as played before,
        // and the 60m 0s shows her running timer was saved at stop.
        assertFalse(out.contains("You are protected"));
        assertTrue(out.contains("Alice boss bar: PvP Protection — Time left 60m 0s"));
    }
}
