// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType: a type only; register one in
// BuiltInRegistries.f_256818_ to give it an id.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public MenuType() {}
}
