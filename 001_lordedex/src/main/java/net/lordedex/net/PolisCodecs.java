/*
 * Converts the mod's ledger, group, land, market and trust records to and from a FriendlyByteBuf
 * for network transfer. Each write method has a read partner that must consume the same fields in
 * the same order, because the buffer carries no field names or tags. Adding, removing or
 * reordering a field on one side without the other shifts every later read. Collections go over
 * the wire as a count followed by that many entries, and UUIDs that may be null go through the
 * flag-prefixed helpers at the end. Larger records reuse the smaller codecs, as contracts do with
 * terms.
 */
package net.lordedex.net;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Title;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.reputation.TrustProfile;

/** Byte codecs for the network forms. */
public final class PolisCodecs {

  /**
   * Limit, in characters, on each contract event string. writeContract cuts longer events to this
   * length and hands the same limit to its write call, and readContract reads back with the same
   * limit, so the two sides agree. For example, a 600-character event is sent as its first 512
   * characters.
   */
  private static final int EVENT_MAX = 512;

  private PolisCodecs() {}

  // ---- term ----

  public static void writeTerm(FriendlyByteBuf buf, Term term) {
    // Type and state are enums written ahead of the other term fields; readTerm depends on the
    // type coming first.
    buf.m_130068_(term.type());
    buf.m_130068_(term.state());
    // Debtor and creditor may be absent, so they use the flag-prefixed UUID form rather than a
    // bare UUID.
    writeNullableUuid(buf, term.debtor());
    writeNullableUuid(buf, term.creditor());
    buf.m_130070_(term.itemId());
    buf.m_130130_(term.amount());
    buf.m_130130_(term.delivered());
    buf.m_130130_(term.deadlineMinutes());
    // Deadline and noticeBy are full longs, while the numeric fields around them use the same
    // integer call as amount; readTerm mirrors each choice exactly.
    buf.writeLong(term.deadline());
    buf.m_130070_(term.text());
    buf.m_130130_(term.deposit());
    buf.writeBoolean(term.depositHeld());
    buf.m_130130_(term.threshold());
    buf.writeLong(term.noticeBy());
  }

  public static Term readTerm(FriendlyByteBuf buf) {
    // The type is read first because the Term constructor needs it; every other field is then
    // applied through setters in the order writeTerm wrote them.
    Term term = new Term(buf.m_130066_(TermType.class));
    term.state(buf.m_130066_(TermState.class));
    term.debtor(readNullableUuid(buf));
    term.creditor(readNullableUuid(buf));
    term.itemId(buf.m_130277_());
    term.amount(buf.m_130242_());
    term.delivered(buf.m_130242_());
    term.deadlineMinutes(buf.m_130242_());
    term.deadline(buf.readLong());
    term.text(buf.m_130277_());
    term.deposit(buf.m_130242_());
    term.depositHeld(buf.readBoolean());
    term.threshold(buf.m_130242_());
    term.noticeBy(buf.readLong());
    return term;
  }

  // ---- contract ----

  public static void writeContract(FriendlyByteBuf buf, Contract contract) {
    // Scalar header fields come first, then the counted collections interleaved with the remaining
    // scalars. The order here defines the wire layout that readContract walks.
    buf.m_130070_(contract.id());
    buf.m_130070_(contract.title());
    writeNullableUuid(buf, contract.author());
    buf.m_130068_(contract.state());
    buf.writeLong(contract.createdAt());
    buf.writeLong(contract.activatedAt());
    buf.writeLong(contract.closedAt());
    // Each map or set is prefixed by its size so readContract knows how many entries to pull; an
    // empty collection costs only the zero count.
    buf.m_130130_(contract.parties().size());
    for (Map.Entry<UUID, String> entry : contract.parties().entrySet()) {
      buf.m_130077_(entry.getKey());
      buf.m_130070_(entry.getValue());
    }
    buf.m_130130_(contract.groupParties().size());
    for (UUID groupId : contract.groupParties()) {
      buf.m_130077_(groupId);
    }
    buf.m_130130_(contract.signatures().size());
    for (UUID uuid : contract.signatures()) {
      buf.m_130077_(uuid);
    }
    buf.m_130130_(contract.signedBy().size());
    for (Map.Entry<UUID, UUID> entry : contract.signedBy().entrySet()) {
      buf.m_130077_(entry.getKey());
      buf.m_130077_(entry.getValue());
    }
    buf.m_130130_(contract.settleVotes().size());
    for (UUID uuid : contract.settleVotes()) {
      buf.m_130077_(uuid);
    }
    buf.m_130130_(contract.terms().size());
    for (Term term : contract.terms()) {
      writeTerm(buf, term);
    }
    buf.m_130130_(contract.events().size());
    for (String event : contract.events()) {
      // Events longer than EVENT_MAX are cut with substring before writing, so the string never
      // exceeds the limit handed to the write call. Shorter events pass through unchanged.
      buf.m_130072_(event.length() <= EVENT_MAX ? event : event.substring(0, EVENT_MAX), EVENT_MAX);
    }
    writeNullableUuid(buf, contract.culprit());
    buf.writeLong(contract.settleAskedAt());
    buf.m_130130_(contract.heardAt().size());
    for (Map.Entry<UUID, Long> entry : contract.heardAt().entrySet()) {
      buf.m_130077_(entry.getKey());
      buf.writeLong(entry.getValue());
    }
    buf.m_130130_(contract.voidVotes().size());
    for (UUID uuid : contract.voidVotes()) {
      buf.m_130077_(uuid);
    }
  }

  public static Contract readContract(FriendlyByteBuf buf) {
    // Builds an empty Contract and fills its collections in place through the getters. This relies
    // on parties(), signatures() and the other collections being mutable on a fresh Contract.
    Contract contract = new Contract();
    contract.id(buf.m_130277_());
    contract.title(buf.m_130277_());
    contract.author(readNullableUuid(buf));
    contract.state(buf.m_130066_(ContractState.class));
    contract.createdAt(buf.readLong());
    contract.activatedAt(buf.readLong());
    contract.closedAt(buf.readLong());
    int parties = buf.m_130242_();
    for (int i = 0; i < parties; i++) {
      // Java evaluates the put arguments left to right, so the UUID is read before the name,
      // matching the key-then-value order of the write loop.
      contract.parties().put(buf.m_130259_(), buf.m_130277_());
    }
    int groupParties = buf.m_130242_();
    for (int i = 0; i < groupParties; i++) {
      contract.groupParties().add(buf.m_130259_());
    }
    int signatures = buf.m_130242_();
    for (int i = 0; i < signatures; i++) {
      contract.signatures().add(buf.m_130259_());
    }
    int signedBy = buf.m_130242_();
    for (int i = 0; i < signedBy; i++) {
      // Both reads are UUIDs; the first becomes the key and the second the value, matching
      // writeContract.
      contract.signedBy().put(buf.m_130259_(), buf.m_130259_());
    }
    int votes = buf.m_130242_();
    for (int i = 0; i < votes; i++) {
      contract.settleVotes().add(buf.m_130259_());
    }
    int terms = buf.m_130242_();
    for (int i = 0; i < terms; i++) {
      contract.terms().add(readTerm(buf));
    }
    int events = buf.m_130242_();
    for (int i = 0; i < events; i++) {
      // Reads each event back under the same EVENT_MAX limit that the writer enforced.
      contract.events().add(buf.m_130136_(EVENT_MAX));
    }
    contract.culprit(readNullableUuid(buf));
    contract.settleAskedAt(buf.readLong());
    int heard = buf.m_130242_();
    for (int i = 0; i < heard; i++) {
      // Key UUID, then its long timestamp, read in the order the write loop produced them.
      contract.heardAt().put(buf.m_130259_(), buf.readLong());
    }
    int voids = buf.m_130242_();
    for (int i = 0; i < voids; i++) {
      contract.voidVotes().add(buf.m_130259_());
    }
    return contract;
  }

  // ---- group ----

  public static void writeGroup(FriendlyByteBuf buf, Group group) {
    // Id and owner are written as plain UUIDs without a presence flag, so writeGroup expects both
    // to be set; only heir uses the nullable form.
    buf.m_130077_(group.id());
    buf.m_130070_(group.name());
    buf.m_130077_(group.owner());
    buf.m_130070_(group.ownerName());
    buf.writeLong(group.createdAt());
    buf.m_130130_(group.treasury());
    buf.m_130130_(group.roles().size());
    for (Map.Entry<UUID, GroupRole> entry : group.roles().entrySet()) {
      buf.m_130077_(entry.getKey());
      // Members are driven by the roles map, and each name is looked up separately in memberNames.
      // A member with a role but no recorded name is sent as "unknown", and a name with no role is
      // not sent at all.
      buf.m_130070_(group.memberNames().getOrDefault(entry.getKey(), "unknown"));
      buf.m_130068_(entry.getValue());
    }
    buf.m_130130_(group.upkeep());
    buf.m_130130_(group.holdings());
    writeNullableUuid(buf, group.heir());
    buf.writeLong(group.successionOpensAt());
  }

  public static Group readGroup(FriendlyByteBuf buf) {
    Group group = new Group();
    group.id(buf.m_130259_());
    group.name(buf.m_130277_());
    group.owner(buf.m_130259_());
    group.ownerName(buf.m_130277_());
    group.createdAt(buf.readLong());
    group.treasury(buf.m_130242_());
    int members = buf.m_130242_();
    for (int i = 0; i < members; i++) {
      // Separate locals pin the read order to UUID, then name, then role, matching writeGroup.
      // Each member is re-added through group.add with the three values.
      UUID member = buf.m_130259_();
      String name = buf.m_130277_();
      group.add(member, name, buf.m_130066_(GroupRole.class));
    }
    group.upkeep(buf.m_130242_());
    group.holdings(buf.m_130242_());
    group.heir(readNullableUuid(buf));
    group.successionOpensAt(buf.readLong());
    return group;
  }

  // ---- title ----

  public static void writeTitle(FriendlyByteBuf buf, Title title) {
    // The order fixed here is the layout readTitle must follow. pledgedTo and parcel are written
    // with explicit limits of 32 and 24, and readTitle uses the same limits.
    buf.m_130070_(title.dimension());
    buf.m_130130_(title.chunkX());
    buf.m_130130_(title.chunkZ());
    writeNullableUuid(buf, title.owner());
    buf.m_130070_(title.ownerName());
    buf.writeLong(title.claimedAt());
    buf.m_130130_(title.debt());
    buf.m_130130_(title.salePrice());
    buf.m_130072_(title.pledgedTo(), 32);
    buf.writeBoolean(title.homestead());
    buf.writeBoolean(title.way());
    buf.m_130130_(title.toll());
    buf.m_130072_(title.parcel(), 24);
    buf.writeLong(title.arrearsSince());
    buf.writeLong(title.derelictAt());
    buf.writeLong(title.seizableAt());
    buf.writeLong(title.settlesAt());
    writeNullableUuid(buf, title.formerHolder());
    buf.writeLong(title.formerUntil());
  }

  public static Title readTitle(FriendlyByteBuf buf) {
    Title title = new Title();
    title.dimension(buf.m_130277_());
    title.chunkX(buf.m_130242_());
    title.chunkZ(buf.m_130242_());
    // Owner and formerHolder may be null, so both are read with the flag-prefixed form.
    title.owner(readNullableUuid(buf));
    title.ownerName(buf.m_130277_());
    title.claimedAt(buf.readLong());
    title.debt(buf.m_130242_());
    title.salePrice(buf.m_130242_());
    title.pledgedTo(buf.m_130136_(32));
    title.homestead(buf.readBoolean());
    title.way(buf.readBoolean());
    title.toll(buf.m_130242_());
    title.parcel(buf.m_130136_(24));
    title.arrearsSince(buf.readLong());
    title.derelictAt(buf.readLong());
    title.seizableAt(buf.readLong());
    title.settlesAt(buf.readLong());
    title.formerHolder(readNullableUuid(buf));
    title.formerUntil(buf.readLong());
    return title;
  }

  // ---- order ----

  public static void writeOrder(FriendlyByteBuf buf, Order order) {
    // The order id is a full long. Side, nullable owner, names, quantities and price follow in the
    // order readOrder expects.
    buf.writeLong(order.id());
    buf.m_130068_(order.side());
    writeNullableUuid(buf, order.owner());
    buf.m_130070_(order.ownerName());
    buf.m_130070_(order.itemId());
    buf.m_130130_(order.quantity());
    buf.m_130130_(order.filled());
    buf.m_130130_(order.pricePerUnit());
    buf.writeLong(order.createdAt());
  }

  public static Order readOrder(FriendlyByteBuf buf) {
    Order order = new Order();
    order.id(buf.readLong());
    order.side(buf.m_130066_(OrderSide.class));
    order.owner(readNullableUuid(buf));
    order.ownerName(buf.m_130277_());
    order.itemId(buf.m_130277_());
    order.quantity(buf.m_130242_());
    order.filled(buf.m_130242_());
    order.pricePerUnit(buf.m_130242_());
    order.createdAt(buf.readLong());
    return order;
  }

  // ---- trust ----

  public static void writeProfile(FriendlyByteBuf buf, TrustProfile profile) {
    // Writes the player, the name and eight counters, then three UUID-to-name maps through
    // writeNameMap.
    writeNullableUuid(buf, profile.player());
    buf.m_130070_(profile.name());
    buf.m_130130_(profile.signed());
    buf.m_130130_(profile.fulfilled());
    buf.m_130130_(profile.breached());
    buf.m_130130_(profile.vouchBurns());
    buf.m_130130_(profile.convictions());
    buf.m_130130_(profile.marks());
    buf.m_130130_(profile.killings());
    buf.m_130130_(profile.caught());
    writeNameMap(buf, profile.vouchersShown());
    writeNameMap(buf, profile.vouchedFor());
    writeNameMap(buf, profile.vouchOffers());
  }

  public static TrustProfile readProfile(FriendlyByteBuf buf) {
    TrustProfile profile = new TrustProfile();
    profile.player(readNullableUuid(buf));
    profile.name(buf.m_130277_());
    profile.signed(buf.m_130242_());
    profile.fulfilled(buf.m_130242_());
    profile.breached(buf.m_130242_());
    profile.vouchBurns(buf.m_130242_());
    profile.convictions(buf.m_130242_());
    profile.marks(buf.m_130242_());
    profile.killings(buf.m_130242_());
    profile.caught(buf.m_130242_());
    // Each map read uses readNameMap, which adds entries into the map the profile already holds.
    readNameMap(buf, profile.vouchers());
    readNameMap(buf, profile.vouchedFor());
    readNameMap(buf, profile.vouchOffers());
    return profile;
  }

  /**
   * Writes the size and then each UUID and name pair; an empty map writes only the zero count.
   */
  private static void writeNameMap(FriendlyByteBuf buf, Map<UUID, String> map) {
    buf.m_130130_(map.size());
    for (Map.Entry<UUID, String> entry : map.entrySet()) {
      buf.m_130077_(entry.getKey());
      buf.m_130070_(entry.getValue());
    }
  }

  /**
   * Adds into the caller's map instead of returning a new one. Entries already present stay, and a
   * duplicate key on the wire overwrites the earlier value.
   */
  private static void readNameMap(FriendlyByteBuf buf, Map<UUID, String> target) {
    int size = buf.m_130242_();
    for (int i = 0; i < size; i++) {
      target.put(buf.m_130259_(), buf.m_130277_());
    }
  }

  // ---- shared ----

  private static void writeNullableUuid(FriendlyByteBuf buf, UUID uuid) {
    // A boolean flag comes first. For null only the flag is written, so readNullableUuid reads a
    // UUID only when the flag is true.
    buf.writeBoolean(uuid != null);
    if (uuid != null) {
      buf.m_130077_(uuid);
    }
  }

  private static UUID readNullableUuid(FriendlyByteBuf buf) {
    return buf.readBoolean() ? buf.m_130259_() : null;
  }
}
