package net.lordedex.server;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.lordedex.law.OffenceKind;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.watch.Act;

/**
 * Passes on to holders what the watch heard and nobody was charged for: losses on their ground
 * that a stranger answers for through a pet, a machine, a pour, a shot or a blast. Charged visits
 * are told by {@link TrespassService}; these are gathered per stranger and holder and told once
 * the stranger's doings have gone quiet.
 */
public final class Notices {
    /** A stranger quiet this long on a holder's ground has their doings told. */
    private static final long QUIET_MILLIS = 30_000L;
    /** Most doings gathered at once; past it, new ones are not gathered. */
    private static final int MOST = 1024;

    private final PolisState state;
    private final TrespassService trespass;

    /** What one stranger has done on one holder's ground since last told. */
    private static final class Heard {
        final UUID holder;
        final UUID person;
        final String name;
        final int x;
        final int z;
        final Map<OffenceKind, Integer> kinds = new EnumMap<>(OffenceKind.class);
        long last;

        Heard(Act act, String name, long now) {
            this.holder = act.holder();
            this.person = act.actor().person();
            this.name = name;
            this.x = act.x();
            this.z = act.z();
            this.last = now;
        }
    }

    private final Map<String, Heard> heard = new LinkedHashMap<>();
    /** When the gathered doings are next looked over; once a second is enough. */
    private long nextLook;

    public Notices(PolisState state, TrespassService trespass) {
        this.state = state;
        this.trespass = trespass;
    }

    /** An act just written to the book. */
    public void heard(Act act) {
        var actor = act.actor();
        // Flag 1 is the holder's own side, 8 a charged visit, already told; only losses and weighed
        // kinds are worth telling.
        if ((act.flags() & 9) != 0 || actor.person() == null || act.kind().sign() >= 0 && act.kind().weight() == 0
                || !trespass.stranger(actor.person(), act.holder())) return;
        // Commons ground has a holder no one answers to; only a group or a player is told.
        if (!state.groups.containsKey(act.holder()) && !state.profiles.containsKey(act.holder())) return;
        // The key joins holder and stranger, so one stranger on two holders' grounds gathers two
        // separate notes.
        String key = act.holder() + "/" + actor.person();
        Heard one = heard.get(key);
        long now = System.currentTimeMillis();
        if (one == null) {
            // Once full, a new holder and stranger pair is dropped, while pairs already gathered
            // still add to their counts.
            if (heard.size() >= MOST) return;
            one = new Heard(act, nameOf(actor.person(), actor.personName()), now);
            heard.put(key, one);
        }
        // Amounts of the same kind add up, so two acts of one kind with amounts 2 and 3 are
        // counted as 5.
        one.kinds.merge(act.kind(), act.amount(), Integer::sum);
        one.last = now;
    }

    /** Every tick: tells the doings that have gone quiet. */
    public void tick(long now) {
        if (heard.isEmpty() || now < nextLook) return;
        // Looked over at most once a second, so a note may be told up to a second after its quiet
        // time ends.
        nextLook = now + 1000L;
        for (Iterator<Heard> it = heard.values().iterator(); it.hasNext(); ) {
            Heard one = it.next();
            // Quiet is counted from the latest doing, so a stranger who keeps acting is not told
            // until 30 seconds pass with nothing new.
            if (now - one.last < QUIET_MILLIS) continue;
            it.remove();
            // The gravest kind names the note, as a charged visit's would; the others are in the log.
            OffenceKind chief = null;
            for (var kind : one.kinds.entrySet()) {
                // A gathered entry always has at least one kind, because heard() merges right
                // after making it, so chief is never null below.
                if (chief == null || weigh(kind.getKey(), kind.getValue()) > weigh(chief, one.kinds.get(chief))) {
                    chief = kind.getKey();
                }
            }
            // The tag names the stranger and the day of their last doing in whole days since the
            // epoch; for example, a last of 90_000_000 ms gives day 1.
            Herald.tell(one.holder, TrespassService.colourOf(chief),
                    "log:" + one.person + ":" + Math.floorDiv(one.last / 1000L, 86_400L),
                    "polis.chat.watch_" + chief.name().toLowerCase(java.util.Locale.ROOT), one.name,
                    one.x, one.z);
        }
    }

    /** Severity first, then what the count weighs. */
    private static long weigh(OffenceKind kind, int count) {
        // Severity ordinal 2, count 3 and weight 4 weigh 2 * 2147483647 + 12; a weight of 0 still
        // counts as 1 per act.
        return kind.severity().ordinal() * (long) Integer.MAX_VALUE + (long) count * Math.max(1, kind.weight());
    }

    private String nameOf(UUID person, String known) {
        // An empty known name is treated like none: the profile's name is tried, then the id's
        // text.
        if (known != null && !known.isEmpty()) return known;
        TrustProfile profile = state.profiles.get(person);
        return profile == null || profile.name() == null ? person.toString() : profile.name();
    }
}
