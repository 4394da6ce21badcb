// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent: a host posts one on the mod bus to have every
// DeferredRegister attached to that bus make its objects; it then lists what was made, per registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * One event covers all registries; Forge posts one each.
 */
public class RegisterEvent extends Event implements IModBusEvent {

    private final Map<ResourceKey<?>, Map<ResourceLocation, Object>> made = new LinkedHashMap<>();

    public void register(ResourceKey<?> registry, ResourceLocation name, Object value) {
        made.computeIfAbsent(registry, key -> new LinkedHashMap<>()).put(name, value);
    }

    /** The objects made for registry, by name, in registration order. */
    public Map<ResourceLocation, Object> getEntries(ResourceKey<?> registry) {
        return made.getOrDefault(registry, Map.of());
    }
}
