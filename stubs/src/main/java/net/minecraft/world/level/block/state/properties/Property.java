// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property: a named block state
// property. Only what Polis's mixins need.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    /** getName */
    public String m_61708_() { return name; }

    /** getValue(String): the value a state's text names, if it is one of this property's. */
    public abstract Optional<T> m_6215_(String value);
}
