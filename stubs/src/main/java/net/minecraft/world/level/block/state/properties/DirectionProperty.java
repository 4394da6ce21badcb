// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.DirectionProperty: a facing.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    public DirectionProperty(String name) { super(name); }

    @Override public Optional<Direction> m_6215_(String value) {
        // Vanilla parses only the property's allowed directions; here all six parse.
        for (Direction direction : Direction.values()) {
            if (direction.name().toLowerCase(Locale.ROOT).equals(value)) return Optional.of(direction);
        }
        return Optional.empty();
    }
}
