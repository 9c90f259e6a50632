// Stand-in for Forge's DistExecutor: the console is a client (with its integrated server), so CLIENT code runs.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    /**
     * The side is fixed here; Forge uses the side actually running, so DEDICATED_SERVER code never
     * runs here.
     */
    public static final Dist DIST = Dist.CLIENT;

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == DIST) toRun.get().run();
    }
}
