// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: a registered object, present once it is made.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {

    private final ResourceLocation id;
    private volatile T value;

    /** An object made already, such as Forge's own. */
    public RegistryObject(ResourceLocation id, T value) {
        this.id = id;
        this.value = value;
    }

    void set(T made) {
        value = made;
    }

    /** Throws until the owning DeferredRegister has seen a RegisterEvent, as on Forge. */
    @Override
    public T get() {
        T made = value;
        if (made == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return made;
    }
}
