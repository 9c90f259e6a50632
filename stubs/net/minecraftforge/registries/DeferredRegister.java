// Stand-in for Forge's DeferredRegister: entries registered into a ForgeRegistry when the mod bus posts RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean filled;

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (filled) throw new IllegalStateException(modid + ":" + name + " comes too late: this register has already filled its registry");
        RegistryObject<I> obj = new RegistryObject<>(new ResourceLocation(modid, name));
        // A name given twice is not caught here as Forge does; the duplicate fails only when
        // Filler fills the registry.
        entries.put((RegistryObject<T>) obj, sup);
        return obj;
    }

    public void register(IEventBus bus) { bus.register(new Filler()); }

    /** Listens on the mod bus: when RegisterEvent comes for this register's registry, the entries go in. */
    public class Filler {
        @SubscribeEvent
        public void fill(RegisterEvent event) {
            if (event.getForgeRegistry() != registry) return;
            filled = true;
            entries.forEach((obj, sup) -> {
                T value = sup.get();
                registry.register(obj.getId(), value);
                obj.set(value);
            });
        }
    }
}
