// Stand-in for Minecraft's Vec3Argument (world coordinates with ~): only what the mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** One axis: a value, relative to the source when it came with ~. */
    private record Axis(boolean relative, double value) {
        double resolve(double origin) { return relative ? origin + value : value; }
    }
    /** Three parsed axes, resolved against the source's position. */
    public record Coordinates(Axis x, Axis y, Axis z) {
        Vec3 getPosition(CommandSourceStack source) {
            Vec3 at = source.m_81371_();
            return new Vec3(x.resolve(at.x), y.resolve(at.y), z.resolve(at.z));
        }
    }

    private Vec3Argument() {}
    public static Vec3Argument m_120841_() { return new Vec3Argument(); }
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Axis x = axis(reader, true);
        Axis y = next(reader, start, false);
        Axis z = next(reader, start, true);
        return new Coordinates(x, y, z);
    }
    private static Axis next(StringReader reader, int start, boolean centre) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw reader.error("Three coordinates are needed: x y z"); }
        reader.skip();
        return axis(reader, centre);
    }
    /** As Minecraft: a whole absolute x or z is moved to the block centre (+0.5). */
    private static Axis axis(StringReader reader, boolean centre) throws CommandSyntaxException {
        // This stub rejects ^ local coordinates, which Minecraft's Vec3Argument accepts when all
        // three axes use them.
        if (reader.canRead() && reader.peek() == '^') throw reader.error("Only absolute or ~ coordinates work here, not ^");
        if (!reader.canRead()) throw reader.error("A coordinate is missing here");
        if (reader.peek() == '~') {
            reader.skip();
            return new Axis(true, reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0);
        }
        int start = reader.getCursor();
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        return new Axis(false, centre && !text.contains(".") ? value + 0.5 : value);
    }
}
