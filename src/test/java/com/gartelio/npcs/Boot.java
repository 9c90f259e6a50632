package com.gartelio.npcs;

import host.Console;
import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** The tests' boot: the console's own boot, once per JVM, and one shared console to run lines through. */
final class Boot {
    private static Host host;
    private static Console console;

    private Boot() {}

    /** Boots the host on the first call in this JVM (args as the console's, e.g. "--with", "lazarusstealth"). */
    static synchronized Host host(String... args) {
        // Only the first call's args take effect; later calls in the same JVM get the host already
        // booted.
        if (host == null) {
            host = Host.boot(args);
            console = new Console(host);
        }
        return host;
    }

    /** Runs one console line and returns what it printed (also shown on the real output). */
    static synchronized String run(String line) {
        // Boots on demand, so a test may call run before host.
        host();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Tees the output so the returned text matches what a reader sees on the real stream.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { captured.write(b); out.write(b); }
            @Override public void write(byte[] b, int off, int len) { captured.write(b, off, len); out.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        try {
            console.run(line);
        } finally {
            // Flushes before restoring, so no bytes are lost between the two streams.
            System.out.flush();
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** The way back from the End: the game makes a new player without a death (Forge posts Clone). */
    static void leaveTheEnd() {
        Host host = host();
        // host.player is replaced. Player references taken before this call still point at the old
        // player.
        host.player = host.server.m_6846_().m_11236_(host.player, true);
        Minecraft.m_91087_().f_91074_ = host.player;
    }

    /** Spawns through the mod's own command and returns the new NPC. */
    static Mob spawn(String type, int x, int z) {
        run("/lazarusnpcs spawn " + type + " " + x + " 64 " + z);
        List<Entity> all = host().level.entities;
        // Assumes the spawn command appends the new entity last to the level's list.
        return (Mob) all.get(all.size() - 1);
    }
}
