package net.lordedex.api;

/**
 * An oil seep the oil mod lists: where it wells, the band it lies in, how much it yields a week
 * and an hour (in buckets), and how many taps it takes.
 */
public record Seep(String id, String dimension, int x, int z, int layer,
                   int weeklyCap, int flowPerHour, int taps) {}
