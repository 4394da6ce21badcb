package net.lordedex.land;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class TenureTest {

    /** A fresh title bars no one until it settles; the former holder's people are welcome only until the handover ends. */
    @Test
    public void handoverTiming() {
        Title title = new Title("minecraft:overworld", 0, 0);
        title.settlesAt(100L);
        // Settling is inclusive: the title is settled at its settle time itself.
        assertFalse(Tenure.settled(title, 99L));
        assertTrue(Tenure.settled(title, 100L));

        UUID friend = new UUID(0, 1);
        assertFalse("no former holder", Tenure.formerAdmitted(title, friend, 0L, who -> true));
        title.formerHolder(new UUID(0, 2));
        title.formerUntil(200L);
        // formerUntil is exclusive: the friend is admitted at 199 but not at 200.
        assertTrue(Tenure.formerAdmitted(title, friend, 199L, friend::equals));
        assertFalse(Tenure.formerAdmitted(title, friend, 200L, friend::equals));
        assertFalse("a stranger to the former holder", Tenure.formerAdmitted(title, friend, 0L, who -> false));
    }

    /** Only a way charges toll, never a negative one, and a toll raised after the journey began is not charged on it. */
    @Test
    public void tollsAndFares() {
        Title title = new Title("minecraft:overworld", 0, 0);
        title.toll(5);
        assertEquals("not a way", 0, Ways.tollOf(title));
        assertEquals(0, Ways.tollOf(null));
        title.way(true);
        assertEquals(5, Ways.tollOf(title));
        // A negative toll reads as no toll, never as a payment to the traveller.
        title.toll(-3);
        assertEquals(0, Ways.tollOf(title));

        title.tolledAt(1000L);
        // A journey begun at 999, before the toll was set at 1000, pays nothing. One begun at 1000
        // pays it.
        assertEquals(5, Tenure.fareFor(title, 5, 1000L));
        assertEquals(0, Tenure.fareFor(title, 5, 999L));
    }
}
