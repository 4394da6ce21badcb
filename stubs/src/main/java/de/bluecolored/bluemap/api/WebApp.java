// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.WebApp): only what Polis calls.
package de.bluecolored.bluemap.api;

import java.util.UUID;

public interface WebApp {
    /** Shows or hides the player's own marker on the web app. */
    void setPlayerVisibility(UUID player, boolean visible);
}
