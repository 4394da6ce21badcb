package net.lordedex.api;

/**
 * One closed week of a seep as the oil mod rolled it: when the week began, the buckets drawn,
 * the hours it stood dry or full, and the cap it had that week.
 */
public record SeepWeek(long weekStart, long drawnBuckets, long dryHours, long fullHours, long weeklyCap) {}
