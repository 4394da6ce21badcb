// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: holds makers until a RegisterEvent on its bus.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {

    private final ResourceKey<? extends Registry<T>> registry;
    private final String modid;
    private final List<Consumer<RegisterEvent>> makers = new ArrayList<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    /** The object is made by maker, under modid:name, when the RegisterEvent comes. */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> maker) {
        // Unlike Forge, this stub refuses neither a duplicate name nor a call made after the
        // RegisterEvent.
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id, null);
        makers.add(event -> {
            I made = maker.get();
            object.set(made);
            event.register(registry, id, made);
        });
        return object;
    }

    public void register(IEventBus bus) {
        // Makers run on every RegisterEvent posted, unlike Forge, which acts only on the event for
        // its own registry.
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> makers.forEach(m -> m.accept(event)));
    }
}
