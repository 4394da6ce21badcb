// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.
// A host loading the mod calls set(bus) (or reset()) before constructing the @Mod class, and posts the
// mod-bus events (RegisterEvent, RegisterKeyMappingsEvent...) on that same bus afterwards.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {

    /**
     * Shared by every mod, unlike Forge's context, which belongs to each mod.
     */
    private static volatile FMLJavaModLoadingContext current = new FMLJavaModLoadingContext(new EventBus());

    private final IEventBus modBus;

    private FMLJavaModLoadingContext(IEventBus modBus) {
        this.modBus = modBus;
    }

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** Makes bus the mod bus that get() answers from now on. */
    public static void set(IEventBus bus) {
        current = new FMLJavaModLoadingContext(bus);
    }

    public IEventBus getModEventBus() {
        return modBus;
    }
}
