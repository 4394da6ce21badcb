package net.lordedex.client.screen;

import java.util.List;

import net.lordedex.land.Title;

/** Finding a place among titles on the map. */
final class MapSearch {

    private MapSearch() {
    }

    /** The title nearest the middle of the set, so a map opened on it shows most of them. */
    static Title middleOf(List<Title> titles) {
        // An empty list gives null rather than a title, so callers must check for it.
        if (titles.isEmpty()) return null;
        double x = 0, z = 0;
        for (Title title : titles) {
            x += title.blockX();
            z += title.blockZ();
        }
        x /= titles.size();
        z /= titles.size();
        Title best = titles.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Title title : titles) {
            double dx = title.blockX() - x, dz = title.blockZ() - z;
            // Strict less-than keeps the earliest of equally near titles: with titles at x 0 and
            // 10, the mean is 5, both lie 25 away squared, and the first wins.
            if (dx * dx + dz * dz < bestDistance) {
                bestDistance = dx * dx + dz * dz;
                best = title;
            }
        }
        return best;
    }
}
