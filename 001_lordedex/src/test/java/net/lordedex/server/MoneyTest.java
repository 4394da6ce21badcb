/*
 * Exercises the coin and account rules against a fresh World and PolisState: pocket coin taken
 * with change, spends that fall from pocket to account, purses held inside the int range, minting
 * priced in steps of circulation, refused sends and standing orders that pay contract terms.
 * World.join takes three figures, which the balances asserted here show to be pocket coin, account
 * balance and stone. Pocket coin is read through Currency and accounts through Purse.
 */
package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.lordedex.group.Group;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermState;
import net.lordedex.ledger.TermType;
import net.lordedex.money.Account;
import net.lordedex.money.Currency;
import net.lordedex.money.Mandate;
import net.lordedex.money.Move;
import net.lordedex.money.PolisItems;

public class MoneyTest {

    /**
     * JUnit builds a new instance for each test, so every test starts from an empty world and
     * state.
     */
    private final World world = new World();
    private final PolisState state = world.state;

    /**
     * Counts one kind of coin in the player's inventory, to check which coins a take left behind.
     */
    private int carried(ServerPlayer player, net.minecraft.world.item.Item coin) {
        return Inventories.count(player, coin);
    }

    /** Pocket coin goes smallest first, and one coin larger than what is left is broken, the change given back. */
    @Test
    public void takeBreaksOneCoinForChange() {
        ServerPlayer player = world.join("p", 256 + 3, 0, 0);
        // Asking 260 is one more than the 259 held, so the take reports SHORT and the balance
        // stays whole.
        assertEquals(Currency.Paid.SHORT, Currency.take(player, 260));
        assertEquals(259, Currency.balance(player));
        // Paying 20: the small coins go first, then one netherite coin is broken and its change
        // comes back, leaving 239 held as 14 gold and 15 iron coins and none of the larger coin.
        assertEquals(new Currency.Paid(true, 0), Currency.take(player, 20));
        assertEquals(239, Currency.balance(player));
        assertEquals(0, carried(player, PolisItems.NETHERITE_COIN.get()));
        assertEquals(14, carried(player, PolisItems.GOLD_COIN.get()));
        assertEquals(15, carried(player, PolisItems.IRON_COIN.get()));
    }

    /** A spend takes the pocket first and the account for the rest, or nothing at all. */
    @Test
    public void spendIsPocketThenAccountOrNothing() {
        ServerPlayer player = world.join("p", 5, 10, 0);
        UUID id = player.m_20148_();
        // 16 is one past the 15 in reach across pocket and account, so the spend is refused and
        // neither side is touched.
        assertFalse(Purse.spend(state, player, 16, "polis.move.market", ""));
        assertEquals(5, Currency.balance(player));
        assertEquals(10, Purse.balance(state, id));
        // 12 takes all 5 from the pocket and the other 7 from the account, leaving 3 there.
        assertTrue(Purse.spend(state, player, 12, "polis.move.market", ""));
        assertEquals(0, Currency.balance(player));
        assertEquals(3, Purse.balance(state, id));
        assertEquals(3, Purse.statement(state, id).size());
    }

    /** No purse passes the int range or goes below nothing; a group's purse is its treasury. */
    @Test
    public void pursesStayInRange() {
        // state.account returns the same account for an id on each call, as the two uses for other
        // below show.
        UUID full = new UUID(0, 1);
        UUID other = new UUID(0, 2);
        Account account = state.account(full);
        // Fills the account to 10 below the int maximum, so 11 more would pass it.
        assertTrue(account.apply(new Move(0L, "", "", Integer.MAX_VALUE - 10)));
        assertFalse(account.apply(new Move(0L, "", "", 11)));
        // A withdrawal from an empty account would go below zero and is refused.
        assertFalse(state.account(other).apply(new Move(0L, "", "", -1)));
        assertTrue(state.account(other).apply(new Move(0L, "", "", 50)));
        // Moving 11 into the full account would overflow it; the refusal comes before other is
        // debited, so its 50 stays.
        assertFalse("room is checked before the sender pays", Purse.transfer(state, other, full, 11, "o", "f"));
        assertEquals(50, Purse.balance(state, other));
        // A mint that cannot land leaves circulation at zero; only the mint of 7 that lands is
        // counted.
        assertFalse(Purse.mint(state, full, 11, "", ""));
        assertEquals(0L, state.circulation());
        assertTrue(Purse.mint(state, other, 7, "", ""));
        assertEquals(7L, state.circulation());

        // A group led by other; Purse treats the group id as an account, reading and writing its
        // treasury.
        Group guild = new Group(new UUID(0, 3), "guild", other, "o", 0L);
        state.groups.put(guild.id(), guild);
        assertTrue(Purse.transfer(state, other, guild.id(), 40, "o", "guild"));
        assertEquals(40, guild.treasury());
        assertEquals(40, Purse.balance(state, guild.id()));
        // 41 is one past the treasury's 40, so the take is refused and the treasury keeps all 40.
        assertFalse(Purse.take(state, guild.id(), 41, "", ""));
        assertEquals(40, guild.treasury());
    }

    /** Minting prices a stack slice by slice, each at the rate of the standard it reaches: the rate halves at 4000 a head. */
    @Test
    public void mintPricesEachSliceAtItsStep() {
        // Circulation starts 10 short of the 4000 step.
        state.circulationMoved(3990);
        ServerPlayer smith = world.join("smith", 0, 0, 0);
        smith.m_150109_().m_36054_(new ItemStack(Items.f_42417_, 10));
        BankService bank = new BankService(world.server, state, null, null, null);
        assertTrue(bank.mint(smith, "minecraft:gold_ingot", 10).ok());
        assertEquals("one bar at 64 reaches the step, nine at 32", 64 + 9 * 32, Purse.balance(state, smith.m_20148_()));
        assertEquals(3990L + 352, state.circulation());
        assertEquals(0, Inventories.count(smith, Items.f_42417_));
    }

    /** A send names its refusal and moves nothing when refused. */
    @Test
    public void sendRefusals() {
        BankService bank = new BankService(world.server, state, null, null, null);
        ServerPlayer sender = world.join("sender", 0, 20, 0);
        ServerPlayer rich = world.join("rich", 0, Integer.MAX_VALUE, 0);
        // A player named guild alongside the group named guild makes that name match two parties.
        world.join("guild", 0, 0, 0);
        world.join("poor", 0, 0, 0);
        Group guild = new Group(new UUID(0, 3), "guild", rich.m_20148_(), "rich", 0L);
        state.groups.put(guild.id(), guild);
        assertEquals("polis.err.send_to_self", bank.send(sender, "sender", 5).key());
        assertEquals("polis.err.unknown_party", bank.send(sender, "nobody", 5).key());
        assertEquals("polis.err.name_ambiguous", bank.send(sender, "guild", 5).key());
        // rich's account sits at the int maximum, so even 5 more cannot be credited.
        assertEquals("polis.err.account_full", bank.send(sender, "rich", 5).key());
        assertEquals("polis.err.account_short", bank.send(sender, "poor", 21).key());
        assertEquals(20, Purse.balance(state, sender.m_20148_()));
    }

    /** A standing order pays a term near its deadline only when the whole of it fits the ceiling and the balance. */
    @Test
    public void standingOrderPaysWholeTermsOnly() {
        UUID debtor = new UUID(0, 1);
        UUID creditor = new UUID(0, 2);
        state.account(debtor).apply(new Move(0L, "", "", 100));
        // A standing order for contract terms with a ceiling of 50 a payment.
        state.account(debtor).order(Mandate.TERM, 50);
        // Thirty minutes ahead; the third term's deadline is set two hours beyond this.
        long soon = System.currentTimeMillis() + 30 * 60_000L;
        Contract contract = new Contract();
        contract.id("c1");
        contract.state(ContractState.ACTIVE);
        contract.parties().put(debtor, "d");
        contract.parties().put(creditor, "c");
        // Three PAY terms: 60 is over the ceiling, 30 fits ceiling and balance, 40 fits but is not
        // yet near its deadline.
        for (int amount : new int[] {60, 30, 40}) {
            Term term = new Term(TermType.PAY);
            term.debtor(debtor);
            term.creditor(creditor);
            term.amount(amount);
            term.deadline(amount == 40 ? soon + 2 * 3_600_000L : soon);
            contract.terms().add(term);
        }
        state.contracts.put("c1", contract);
        BankService bank = new BankService(world.server, state, new LedgerService(world.server, state, null, null), null, null);
        // follow runs the standing orders at the given time and reports true here, as one term is
        // paid.
        assertTrue(bank.follow(System.currentTimeMillis()));
        assertEquals(TermState.PENDING, contract.terms().get(0).state());
        assertEquals(TermState.FULFILLED, contract.terms().get(1).state());
        assertEquals("not near its deadline yet", TermState.PENDING, contract.terms().get(2).state());
        // Only the 30 term moved: 100 - 30 for the debtor, 30 for the creditor.
        assertEquals(70, Purse.balance(state, debtor));
        assertEquals(30, Purse.balance(state, creditor));
    }
}
