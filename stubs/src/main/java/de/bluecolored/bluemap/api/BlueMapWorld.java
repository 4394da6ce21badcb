// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapWorld): only what Polis calls.
package de.bluecolored.bluemap.api;

import java.util.Collection;

public interface BlueMapWorld {
    Collection<BlueMapMap> getMaps();
}
