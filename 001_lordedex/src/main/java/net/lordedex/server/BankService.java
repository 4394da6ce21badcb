package net.lordedex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.lordedex.group.Group;
import net.lordedex.land.Passage;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.money.Account;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * Money as a service: standing orders, depositing, minting, withdrawing, and sending money to a
 * person or group.
 */
public final class BankService {
  private final MinecraftServer server;
  private final PolisState state;
  private final LedgerService ledger;
  private final TollService tolls;
  private final LandService land;

  public BankService(
      MinecraftServer server,
      PolisState state,
      LedgerService ledger,
      TollService tolls,
      LandService land) {
    this.server = server;
    this.state = state;
    this.ledger = ledger;
    this.tolls = tolls;
    this.land = land;
  }

  // ====================================================================
  // Standing orders — written by the player
  // ====================================================================

  /**
   * Writes a purse's standing orders from a spec of {@code NAME=ceiling} pairs separated by
   * {@code ;}.
   *
   * <p>A {@code for=<group id>} pair writes the orders for that group's purse instead of the
   * player's own; only someone the group lets bind in its name ({@link Group#canBind}) may do
   * that, and only mandates meant for a body are taken.</p>
   *
   * <p>A spec that changes nothing is reported as such rather than as a success.</p>
   */
  public Result mandates(ServerPlayer player, String spec) {
    UUID treasury = player.m_20148_();
    Group body = null;
    // First pass: find the purse the orders are for. A bad or unbindable for= fails the whole spec
    // before any order changes. With several for= pairs, the last valid one wins.
    for (String part : spec.split(";")) {
      String[] bits = part.split("=", 2);
      if (bits.length != 2 || !"for".equals(bits[0].trim())) continue;
      body = bodyIn(bits[1]);
      if (body == null || !body.canBind(player.m_20148_()))
        return Result.fail("polis.err.not_officer");
      treasury = body.id();
    }
    Account account = state.accounts.get(treasury);
    boolean moved = false;
    // Second pass: the mandate lines themselves.
    for (String part : spec.split(";")) {
      String[] bits = part.split("=", 2);
      Mandate mandate = bits.length < 2 ? null : Mandate.of(bits[0].trim());
      // Lines that are not mandates, including the for= pair, are skipped. Under for=, mandates
      // not meant for a body are ignored.
      if (mandate == null || (body != null && !mandate.forBody())) continue;
      int max = coin(bits[1]);
      // An unchanged ceiling is not counted as a change. A missing account reads as 0, so setting
      // 0 on it creates nothing.
      if (max == (account == null ? 0 : account.order(mandate))) continue;
      // The account is only created once there is an actual change to store.
      if (account == null) account = state.account(treasury);
      // Group orders remember who set them, so ceilingOf can drop them once that setter loses the
      // right to bind. Personal orders carry no setter.
      account.order(mandate, max, body == null ? null : player.m_20148_());
      moved = true;
    }
    if (moved) Milestones.award(player, Milestone.MANDATE_SET);
    return moved ? Result.ok("polis.msg.orders_saved") : Result.same("polis.msg.orders_saved");
  }

  /** The group a spec's {@code for=} value names, or null when it is not a known group id. */
  private Group bodyIn(String raw) {
    try {
      return state.groups.get(UUID.fromString(raw.trim()));
    } catch (IllegalArgumentException notAnId) {
      return null;
    }
  }

  /**
   * The standing orders of every group the person may bind, one row per active order:
   * {@code for;<group id>;<mandate>;<ceiling>;<setter name>}.
   */
  public List<String> bodyOrders(UUID person) {
    List<String> rows = new ArrayList<>();
    for (Group body : state.groups.values()) {
      if (!body.canBind(person)) continue;
      Account account = state.accounts.get(body.id());
      for (Mandate mandate : Mandate.values()) {
        // ceilingOf may drop a stale group order and tell the officers, so listing can change
        // state. The account is non-null whenever max > 0.
        int max = account != null && mandate.forBody() ? ceilingOf(body.id(), mandate) : 0;
        if (max > 0) {
          UUID setter = account.orderSetBy(mandate);
          rows.add(
              "for;"
                  + body.id()
                  + ";"
                  + mandate.name()
                  + ";"
                  + max
                  + ";"
                  + Naming.clean(setter == null ? "" : nameOf(setter)));
        }
      }
    }
    return rows;
  }

  /** Reads a ceiling: negative values become 0, and anything that is not a number is 0. */
  private static int coin(String raw) {
    try {
      return Math.max(0, Integer.parseInt(raw.trim()));
    } catch (NumberFormatException notANumber) {
      return 0;
    }
  }

  // ====================================================================
  // Standing orders — carried out on the tick
  // ====================================================================

  /**
   * Carries out every purse's standing orders: terms first, then tolls, then upkeep. Returns
   * whether anything was paid.
   */
  public boolean follow(long now) {
    // Nothing to sweep when no account has any order.
    if (!anyOrders()) return false;
    // The order is fixed: terms are paid before tolls, and tolls before upkeep. An earlier sweep
    // can use up the balance a later one would have used.
    boolean moved = sweepTerms(now);
    moved |= sweepTolls();
    moved |= sweepUpkeep();
    return moved;
  }

  private boolean anyOrders() {
    for (Account account : state.accounts.values()) if (account.hasOrders()) return true;
    return false;
  }

  /**
   * The ceiling a purse stands behind right now. For a group purse the order is only kept while
   * its setter may still bind the group and the mandate is one meant for a body; otherwise it is
   * dropped here and the group's officers are told.
   */
  private int ceilingOf(UUID party, Mandate mandate) {
    Account account = party == null ? null : state.accounts.get(party);
    if (account == null) return 0;
    int ceiling = account.order(mandate);
    Group body = ceiling > 0 ? state.groups.get(party) : null;
    if (body != null) {
      UUID setter = account.orderSetBy(mandate);
      if (!mandate.forBody() || setter == null || !body.canBind(setter)) {
        // Clearing the order here means the officers are told only once per dropped order.
        account.order(mandate, 0);
        Herald.tellOfficers(
            body.id(), ChatFormatting.GOLD, Link.group(body.id()), "polis.chat.order_dropped", body.name());
        return 0;
      }
    }
    return ceiling;
  }

  /** Pending terms near their deadline, settled by standing order if the ceiling covers them. */
  private boolean sweepTerms(long now) {
    boolean paid = false;
    // Loops over a copy, so changes to the map while settling cannot disturb the loop.
    for (Contract contract : new ArrayList<>(state.contracts.values())) {
      if (contract.state() != ContractState.ACTIVE) continue;
      for (Term term : contract.terms()) {
        if (!term.payable()
            || term.state() != TermState.PENDING
            || !term.nearDeadline(now)) continue;
        int ceiling = ceilingOf(term.debtor(), Mandate.TERM);
        int owed = term.remaining();
        // All or nothing: a term is only paid when the whole remainder fits both the ceiling and
        // the debtor's balance. A term is never part-paid.
        if (ceiling <= 0 || owed > ceiling || owed > Purse.balance(state, term.debtor())) continue;
        if (ledger.settleTerm(contract, term, null) == LedgerService.Settlement.PAID) {
          paid = true;
          Herald.tell(
              term.debtor(),
              ChatFormatting.GOLD,
              Link.contract(contract.id()),
              Mandate.TERM.noticeKey(),
              contract.id(),
              Currency.format(owed));
        }
      }
    }
    return paid;
  }

  /** Unsettled toll debts, paid by standing order if the ceiling covers them. */
  private boolean sweepTolls() {
    boolean paid = false;
    for (Passage debt : new ArrayList<>(state.passages.values())) {
      if (debt.settled() || debt.owed() <= 0) continue;
      int ceiling = ceilingOf(debt.payer(), Mandate.TOLL);
      // As with terms, the whole debt must fit the ceiling and the balance, or the toll is left
      // alone.
      if (ceiling <= 0 || debt.owed() > ceiling || debt.owed() > Purse.balance(state, debt.payer()))
        continue;
      int took = tolls.collect(debt, null, debt.owed());
      // Notices go out only for coin actually collected.
      if (took <= 0) continue;
      paid = true;
      Herald.tell(
          debt.payer(),
          ChatFormatting.AQUA,
          Link.toll(debt.id()),
          Mandate.TOLL.noticeKey(),
          debt.holderName(),
          Currency.format(took));
      Herald.chat(
          debt.holder(), ChatFormatting.AQUA, "polis.chat.toll_earned", debt.payerName(), Currency.format(took));
    }
    return paid;
  }

  /**
   * A city's land debt, covered from its members' purses by standing order, each member giving at
   * most their ceiling and what the treasury does not already cover. A member pays again for the
   * same city only once the debt has grown past what it was after their last payment; the record
   * is cleared once the city owes nothing.
   */
  private boolean sweepUpkeep() {
    boolean paid = false;
    for (Group city : new ArrayList<>(state.groups.values())) {
      if (!anyUpkeepOrder(city)) continue;
      int owed = land.debtOf(city.id());
      if (owed <= 0) {
        // Once the city owes nothing, every member's record for it is cleared, so their orders
        // apply afresh to the next debt.
        backed.keySet().removeIf(key1 -> key1.endsWith("|" + city.id()));
        continue;
      }
      for (UUID member : new ArrayList<>(city.roles().keySet())) {
        // Worked out again for each member, because an earlier member's payment has already raised
        // the treasury.
        int wanted = owed - city.treasury();
        if (wanted <= 0) break;
        String key = member + "|" + city.id();
        Integer left = backed.get(key);
        int ceiling = ceilingOf(member, Mandate.UPKEEP);
        // With a record of 100 and the city still owing 100, this member is skipped. Once the debt
        // grows to 120, they pay again.
        if (ceiling <= 0 || (left != null && owed <= left)) continue;
        // The payment is capped by the ceiling, by what the treasury leaves uncovered, and by the
        // member's balance. With a ceiling of 50, 30 uncovered and a balance of 80, the member
        // gives 30.
        int giving = Math.min(Math.min(ceiling, wanted), Purse.balance(state, member));
        if (giving <= 0 || !Purse.transfer(state, member, city.id(), giving, nameOf(member), city.name()))
          continue;
        // The treasury pays the land debt straight after the transfer. The notice reports what was
        // cleared, which can differ from what this member gave.
        int cleared = land.settleDebt(city.id());
        owed = land.debtOf(city.id());
        // Records the debt left after this payment, which is the mark the debt must grow past
        // before this member pays again.
        backed.put(key, owed);
        paid = true;
        Herald.tell(
            member,
            ChatFormatting.GOLD,
            Link.group(city.id()),
            Mandate.UPKEEP.noticeKey(),
            city.name(),
            Currency.format(cleared));
        if (owed <= 0) break;
      }
    }
    return paid;
  }

  /** "member|city" -> the debt left after that member's last upkeep payment for that city. */
  private final Map<String, Integer> backed = new HashMap<>();

  private boolean anyUpkeepOrder(Group city) {
    for (UUID member : city.roles().keySet())
      if (ceilingOf(member, Mandate.UPKEEP) > 0) return true;
    return false;
  }

  /** A party's profile name, or an empty string. */
  private String nameOf(UUID party) {
    TrustProfile profile = state.profiles.get(party);
    return profile != null && profile.name() != null ? profile.name() : "";
  }

  // ====================================================================
  // Deposit, withdraw, send, mint
  // ====================================================================

  /** Deposits money from the player into their account. Players in creative mode are refused. */
  public Result deposit(ServerPlayer player, int amount) {
    if (amount <= 0) return Result.fail("polis.err.positive_values");
    // Players in creative mode are refused before any coin moves.
    if (player.m_150110_().f_35937_) return Result.fail("polis.err.creative_coin");
    if (!Purse.deposit(state, player, amount))
      return Result.fail("polis.err.not_enough_money", Currency.format(amount));

    Milestones.award(player, Milestone.COIN_DEPOSITED);
    return Result.ok("polis.msg.bank_deposited", Currency.format(amount));
  }

  /**
   * Turns up to {@code amount} bars of a mintable metal from the player's inventory into coin,
   * priced by {@link #quote}.
   */
  public Result mint(ServerPlayer player, String itemId, int amount) {
    if (amount <= 0) return Result.fail("polis.err.positive_values");
    Item metal = Inventories.item(itemId);
    // Only a metal with a rate under the active standard can be minted.
    if (Currency.rateFor(metal, state.standard()) <= 0)
      return Result.fail("polis.err.not_minted");
    int stack = Inventories.count(player, metal);
    int take = Math.min(amount, stack);
    if (take <= 0) return Result.fail("polis.err.no_metal");

    long total = quote(metal, take);
    // A very large quote is capped at Integer.MAX_VALUE rather than wrapping negative.
    int sum = (int) Math.min(Integer.MAX_VALUE, total);
    if (!Purse.canReceive(state, player.m_20148_(), sum))
      return Result.fail("polis.err.account_full_you");
    // Removes the metal first, then credits the coin.
    int taken = Inventories.take(player, metal, take);
    if (taken <= 0) return Result.fail("polis.err.no_metal");
    if (taken != take) {
      // Fewer bars were taken than asked for; price what was actually taken.
      total = quote(metal, taken);
      sum = (int) Math.min(Integer.MAX_VALUE, total);
    }

    if (!Purse.mint(state, player.m_20148_(), sum, "polis.move.minted", String.valueOf(taken))) {
      // The credit failed after the metal was taken: give the metal back.
      Porter.giveHere(state, server, player.m_20148_(), Inventories.idOf(metal), taken);
      return Result.fail("polis.err.account_full_you");
    }
    state.counted("minted", System.currentTimeMillis(), sum);
    Milestones.award(player, Milestone.COIN_MINTED);
    return Result.ok(
        "polis.msg.minted",
        taken,
        Currency.format(sum),
        Currency.format(Math.max(1, sum / taken)));
  }

  /**
   * Values {@code bars} of a metal without changing the circulation. The rate depends on the coin
   * per head, which rises as bars are minted, so the stack is priced in slices: each slice stops at
   * the next step of the rate ({@link Currency#nextStep}).
   */
  private long quote(Item metal, int bars) {
    // At least one head, so the per-head division can never divide by zero.
    long heads = Math.max(1, state.people());
    long coin = Math.max(0, state.circulation());
    long paid = 0;
    int left = bars;
    while (left > 0) {
      int rate = Currency.rateFor(metal, coin / heads);
      if (rate <= 0) break;
      // How much coin can be added before the per-head supply reaches the next step.
      long edge = Currency.nextStep(coin / heads);
      long room = edge == Long.MAX_VALUE ? Long.MAX_VALUE : edge * heads - coin;
      // If nextStep returned 10 with 10 heads and 95 coin, room would be 5. At a rate of 2 with 4
      // bars left, 8 does not fit, so the slice is max(1, min(4, 2)) = 2 bars. The minimum of 1
      // keeps the loop moving when the room is smaller than one bar.
      int slice = room >= (long) left * rate ? left : (int) Math.max(1, Math.min(left, room / rate));
      paid += (long) slice * rate;
      coin += (long) slice * rate;
      left -= slice;
    }
    return paid;
  }

  /** Withdraws money from the player's account into their hands. */
  public Result withdraw(ServerPlayer player, int amount) {
    if (amount <= 0) return Result.fail("polis.err.positive_values");
    // Refused before any money moves when the player's hands cannot take it now.
    if (!Inventories.hands(player)) return Result.fail("polis.err.not_now");
    if (!Purse.withdraw(state, player, amount))
      return Result.fail(
          "polis.err.account_short", Currency.format(Purse.balance(state, player.m_20148_())));

    Milestones.award(player, Milestone.COIN_WITHDRAWN);
    return Result.ok("polis.msg.bank_withdrawn", Currency.format(amount));
  }

  /**
   * Transfers money to a named person or group.
   *
   * <p>Resolves the recipient among groups, online players and known trust profiles.
   *
   * @param player The sending player.
   * @param targetName The name of the recipient (player name or group name).
   * @param amount The transfer amount.
   * @return Success or failure with error notice.
   */
  public Result send(ServerPlayer player, String targetName, int amount) {
    if (amount <= 0) return Result.fail("polis.err.positive_values");
    Found found = findParty(targetName);
    // A name that matches both a group and a player is refused rather than guessed.
    if (found.ambiguous()) return Result.fail("polis.err.name_ambiguous", targetName);
    UUID target = found.party();
    if (target == null) return Result.fail("polis.err.unknown_party", targetName);
    if (target.equals(player.m_20148_()))
      return Result.fail("polis.err.send_to_self");
    // Checked before the sender is debited.
    if (!Purse.canReceive(state, target, amount))
      return Result.fail("polis.err.account_full", targetName);

    String from = player.m_36316_().getName();
    if (!Purse.transfer(state, player.m_20148_(), target, amount, from, targetName))
      return Result.fail(
          "polis.err.account_short", Currency.format(Purse.balance(state, player.m_20148_())));
    // Large enough sums come with a link to the bank; smaller ones are a plain chat line.
    if (amount >= Presence.clocks().noteMinCoin() * Currency.index(state.standard()))
      Herald.tell(target, ChatFormatting.GOLD, Link.bank(), "polis.chat.money_received", from, Currency.format(amount));
    else Herald.chat(target, ChatFormatting.GOLD, "polis.chat.money_received", from, Currency.format(amount));
    Milestones.award(player, Milestone.COIN_SENT);
    return Result.ok("polis.msg.bank_sent", Currency.format(amount), targetName);
  }

  /**
   * The party a typed name resolved to, or none; {@code ambiguous} is set when the name matches
   * both a group and a player.
   */
  record Found(UUID party, boolean ambiguous) {
    static final Found NOBODY = new Found(null, false);
    static final Found TWO = new Found(null, true);
  }

  /**
   * The party a typed name could mean: a group, or a player by name. Both are looked up; when
   * both match, the result is ambiguous.
   */
  Found findParty(String who) {
    String name = who == null ? "" : who.trim();
    if (name.isEmpty()) return Found.NOBODY;
    UUID body = null;
    // Only the first group whose name matches is taken.
    for (Group group : state.groups.values())
      if (Naming.same(group.name(), name)) {
        body = group.id();
        break;
      }
    UUID person = null;
    // An online player first; otherwise the most recently seen profile with that name.
    ServerPlayer online =
        server == null ? null : server.m_6846_().m_11255_(name);
    if (online != null) person = online.m_20148_();
    else {
      long newest = Long.MIN_VALUE;
      for (TrustProfile profile : state.profiles.values())
        if (profile.name() != null
            && Naming.same(profile.name(), name)
            && profile.lastSeen() > newest) {
          newest = profile.lastSeen();
          person = profile.player();
        }
    }
    // A name that matches both a group and a person is refused instead of either one being picked.
    if (body != null && person != null) return Found.TWO;
    UUID party = body != null ? body : person;
    return new Found(party, false);
  }
}
