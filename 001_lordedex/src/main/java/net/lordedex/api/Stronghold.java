package net.lordedex.api;

/** A stronghold on the war map: its number, band, sector, the structure that stands there, and where. */
public record Stronghold(int number, int layer, String sector, String structure, int x, int z) {}
