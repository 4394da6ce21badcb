package net.lordedex.ledger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An agreement between parties, people or groups, made of terms. Times are epoch milliseconds;
 * 0 means not yet. The collections are live: the ledger and the codec add to them directly.
 */
public final class Contract {

    private String id = "";
    private String title = "";
    private UUID author;
    private ContractState state = ContractState.DRAFT;
    private long createdAt;
    private long activatedAt;
    private long closedAt;
    /** Party id to display name, in the order they joined. */
    private Map<UUID, String> parties = new LinkedHashMap<>();
    /** Those parties that are groups. */
    private Set<UUID> groupParties = new LinkedHashSet<>();
    private Set<UUID> signatures = new LinkedHashSet<>();
    /** Party to the person who signed for it. */
    private Map<UUID, UUID> signedBy = new LinkedHashMap<>();
    private Set<UUID> settleVotes = new LinkedHashSet<>();
    private List<Term> terms = new ArrayList<>();
    private List<String> events = new ArrayList<>();
    private UUID culprit;
    private long settleAskedAt;
    private Map<UUID, Long> heardAt = new LinkedHashMap<>();
    private Set<UUID> voidVotes = new LinkedHashSet<>();

    public String id() { return id; }
    public void id(String id) { this.id = id; }
    public String title() { return title; }
    public void title(String title) { this.title = title; }
    public UUID author() { return author; }
    public void author(UUID author) { this.author = author; }
    public ContractState state() { return state; }
    public void state(ContractState state) { this.state = state; }
    public long createdAt() { return createdAt; }
    public void createdAt(long createdAt) { this.createdAt = createdAt; }
    public long activatedAt() { return activatedAt; }
    public void activatedAt(long activatedAt) { this.activatedAt = activatedAt; }
    public long closedAt() { return closedAt; }
    public void closedAt(long closedAt) { this.closedAt = closedAt; }
    public Map<UUID, String> parties() { return parties; }
    public Set<UUID> groupParties() { return groupParties; }
    public Set<UUID> signatures() { return signatures; }
    public Map<UUID, UUID> signedBy() { return signedBy; }
    public Set<UUID> settleVotes() { return settleVotes; }
    public List<Term> terms() { return terms; }
    public List<String> events() { return events; }
    /** Who broke the contract, or null. */
    public UUID culprit() { return culprit; }
    public void culprit(UUID culprit) { this.culprit = culprit; }
    public long settleAskedAt() { return settleAskedAt; }
    public void settleAskedAt(long settleAskedAt) { this.settleAskedAt = settleAskedAt; }
    public Map<UUID, Long> heardAt() { return heardAt; }
    public Set<UUID> voidVotes() { return voidVotes; }

    public boolean isParty(UUID id) {
        // Null is never a party, so callers need no null check of their own.
        return id != null && parties.containsKey(id);
    }

    /** A party's display name; "?" for nobody or a stranger to the contract. */
    public String nameOf(UUID id) {
        // A party stored with a null name also shows as "?".
        String name = id == null ? null : parties.get(id);
        return name == null ? "?" : name;
    }

    /**
     * A fingerprint of what is agreed: the title, the parties and every term as drafted. It is
     * built from wire fields and String hashes only, so client and server get the same value.
     * Progress (states, deliveries, deadlines set later) is left out.
     */
    public int print() {
        StringBuilder text = new StringBuilder(title);
        for (Map.Entry<UUID, String> party : parties.entrySet())
            text.append('|').append(party.getKey()).append(groupParties.contains(party.getKey()) ? "g" : "");
        for (Term term : terms) {
            // Terms go in list order, so reordering them changes the print. Types go by name, not
            // ordinal, and a null debtor or creditor appends as "null".
            text.append('|').append(term.type().name()).append(',').append(term.debtor())
                    .append(',').append(term.creditor()).append(',').append(term.itemId())
                    .append(',').append(term.amount()).append(',').append(term.deadlineMinutes())
                    .append(',').append(term.deposit()).append(',').append(term.threshold())
                    .append(',').append(term.text());
        }
        // Only deadlineMinutes enters the print; the running deadline never does. A 32-bit hash
        // can collide, so equal prints do not prove equal agreements.
        return text.toString().hashCode();
    }
}
