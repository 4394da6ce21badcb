// Stand-in for Lootr's noobanidus.mods.lootr.data.DataStorage: where the players' copies of each box are kept, with the
// world's data (here for as long as the world's level is loaded).
package noobanidus.mods.lootr.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.lordedex.stubs.lootr.Copies;

public final class DataStorage {

    /** Each level's boxes, by box id. */
    private static final Map<ServerLevel, Map<UUID, Copies>> BOXES = Collections.synchronizedMap(new WeakHashMap<>());

    private DataStorage() {}

    /** The copies of the box with that id at that place, none yet for a box never opened. */
    public static Copies getInstanceUuid(ServerLevel level, BlockPos pos, UUID id) {
        synchronized (BOXES) {
            return BOXES.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, i -> new Copies(pos));
        }
    }
}
