package net.lordedex.ledger;

import java.util.UUID;

/**
 * One obligation in a contract: the debtor owes the creditor {@code amount} of something.
 *
 * <p>What {@code itemId} holds depends on the type: an item id (DELIVER), a title key
 * (COLLATERAL), a seep id (CHART, GUARD, a seep-share CUSTOM), or {@link #DARK} for a CEASEFIRE
 * kept only past the wall. Times are epoch milliseconds; 0 means unset.
 */
public final class Term {

    /** The itemId of a ceasefire that holds only past the wall. */
    public static final String DARK = "dark";

    /** How long before its deadline a term counts as near it. */
    private static final long NEAR_MILLIS = 60 * 60_000L;

    private TermType type;
    /**
     * These defaults also hold for terms read by Gson, which runs the no-arg constructor. A stored
     * term with no state therefore reads as PENDING.
     */
    private TermState state = TermState.PENDING;
    private UUID debtor;
    private UUID creditor;
    private String itemId = "";
    private int amount;
    private int delivered;
    private int deadlineMinutes;
    /**
     * The absolute time the clock runs out; deadlineMinutes is only its length.
     */
    private long deadline;
    private String text = "";
    private int deposit;
    private boolean depositHeld;
    private int threshold;
    private long noticeBy;

    /** For Gson. */
    private Term() {}

    public Term(TermType type) {
        this.type = type;
    }

    public TermType type() { return type; }
    public TermState state() { return state; }
    public void state(TermState state) { this.state = state; }
    public UUID debtor() { return debtor; }
    public void debtor(UUID debtor) { this.debtor = debtor; }
    public UUID creditor() { return creditor; }
    public void creditor(UUID creditor) { this.creditor = creditor; }
    public String itemId() { return itemId; }
    public void itemId(String itemId) { this.itemId = itemId; }
    public int amount() { return amount; }
    public void amount(int amount) { this.amount = amount; }
    public int delivered() { return delivered; }
    public void delivered(int delivered) { this.delivered = delivered; }
    /** The time allowed once the clock starts; 0 for none. */
    public int deadlineMinutes() { return deadlineMinutes; }
    public void deadlineMinutes(int deadlineMinutes) { this.deadlineMinutes = deadlineMinutes; }
    public long deadline() { return deadline; }
    public void deadline(long deadline) { this.deadline = deadline; }
    public String text() { return text; }
    public void text(String text) { this.text = text; }
    public int deposit() { return deposit; }
    public void deposit(int deposit) { this.deposit = deposit; }
    public boolean depositHeld() { return depositHeld; }
    public void depositHeld(boolean depositHeld) { this.depositHeld = depositHeld; }
    /** A GUARD term's buckets. */
    public int threshold() { return threshold; }
    public void threshold(int threshold) { this.threshold = threshold; }
    /** When the term's clock starts by itself if no notice was given first. */
    public long noticeBy() { return noticeBy; }
    public void noticeBy(long noticeBy) { this.noticeBy = noticeBy; }

    /** What is still owed; never below 0. */
    public int remaining() {
        return Math.max(0, amount - delivered);
    }

    /**
     * Whether money is owed. A GUARD term only guards until its fee falls due, which the ledger
     * marks by starting its deadline.
     */
    public boolean payable() {
        // && binds tighter than ||. PAY is always payable, GUARD only once its deadline is set.
        return type == TermType.PAY || type == TermType.GUARD && deadline > 0;
    }

    /** Whether the clock has not started yet and waits for notice. */
    public boolean awaiting() {
        // Setting a deadline ends the wait, and so does clearing noticeBy to 0.
        return state == TermState.PENDING && deadline <= 0 && noticeBy > 0;
    }

    /** Whether someone answers for the term, so it can be disputed and named. */
    public boolean answerable() {
        return debtor != null && creditor != null;
    }

    public boolean pastTheWallOnly() {
        // The match on DARK is exact and case-sensitive. Every other CEASEFIRE holds everywhere.
        return type == TermType.CEASEFIRE && DARK.equals(itemId);
    }

    public boolean nearDeadline(long now) {
        // True only within the last hour before the deadline, never at or after it. With 30
        // minutes left the term counts as near; with 61 it does not.
        return deadline > 0 && now < deadline && deadline - now <= NEAR_MILLIS;
    }

    public boolean overdue(long now) {
        // Overdue from the deadline instant on, so nearDeadline and overdue never hold together.
        // An unset deadline of 0 is never overdue.
        return deadline > 0 && now >= deadline;
    }
}
