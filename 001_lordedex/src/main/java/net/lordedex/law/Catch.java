package net.lordedex.law;

import java.util.UUID;

/** A quarry brought down by a reaper, booked in the reapers' term it fell in. */
public record Catch(UUID reaper, UUID quarry, long at, long term) {
}
