package net.lordedex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import io.netty.buffer.Unpooled;
import org.junit.Test;

import net.minecraft.network.FriendlyByteBuf;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.Term;
import net.lordedex.ledger.TermType;

public class PayloadTest {

    /**
     * getBytes leaves the indices alone, so the caller gets exactly what was written.
     */
    private static byte[] bytes(Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        byte[] out = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), out);
        return out;
    }

    private static FriendlyByteBuf buf(byte[] bytes) {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    /**
     * Each call wraps the bytes afresh, so every attempt reads from the first byte.
     */
    private static void refused(String what, byte[] bytes, Function<FriendlyByteBuf, ?> reader) {
        try {
            Object read = reader.apply(buf(bytes));
            fail(what + " decoded as " + read);
        } catch (RuntimeException expected) {
            // An IndexOutOfBounds or IllegalArgument is the refusal; anything decoded is garbage.
        }
    }

    private static Contract contract() {
        Contract contract = new Contract();
        contract.id("c1");
        contract.title("wheat");
        contract.parties().put(new UUID(0, 1), "A");
        contract.parties().put(new UUID(0, 2), "B");
        Term term = new Term(TermType.PAY);
        term.debtor(new UUID(0, 1));
        term.amount(30);
        contract.terms().add(term);
        contract.events().add("1|polis.journal.created|A");
        return contract;
    }

    /** Every cut of a contract book, short of the whole, fails to decode. */
    @Test
    public void truncatedBookNeverDecodes() {
        byte[] whole = bytes(b -> PolisPayloads.ContractBook.CODEC.write(b,
                new PolisPayloads.ContractBook(7L, true, List.of(contract()), List.of("c0"), true)));
        // The whole book must decode first, or the refusals below would prove nothing.
        assertEquals(7L, PolisPayloads.ContractBook.CODEC.read(buf(whole)).version());
        // The cut runs from 0 to one short of the length, so the empty buffer is tried and the
        // whole one is not.
        for (int cut = 0; cut < whole.length; cut++) {
            refused("a book cut at " + cut, Arrays.copyOf(whole, cut), PolisPayloads.ContractBook.CODEC::read);
        }
    }

    /** A field past its bound, a count the bytes cannot hold, and an unknown enum ordinal are refused. */
    @Test
    public void oversizedOrLyingFieldsAreRefused() {
        // The fields are written in the order the MarketAction reader takes them; only the second
        // string runs to 129 characters.
        refused("a 129-character item id", bytes(b -> {
            b.m_130070_("place");
            b.m_130070_("x".repeat(129));
            b.m_130130_(1);
            b.m_130130_(1);
            b.writeLong(0L);
            b.m_130070_("");
        }), PolisPayloads.MarketAction.CODEC::read);
        // The count claims a million rows, yet a single short row is all that follows.
        refused("a million rows in two bytes", bytes(b -> {
            b.m_130130_(1_000_000);
            b.m_130070_("a");
        }), PolisPayloads.Quarry.CODEC::read);
        // 99 names no TermType.
        refused("term type 99", bytes(b -> b.m_130130_(99)), PolisCodecs::readTerm);
    }

    /** A journal line over the reader's bound is cut by the writer, so the contract still decodes. */
    @Test
    public void longEventIsCutToTheBound() {
        Contract contract = contract();
        // At 600 characters this line is past the 512 the reader accepts, so the writer cuts it
        // instead of writing bytes the reader would refuse.
        contract.events().add("e".repeat(600));
        Contract read = PolisCodecs.readContract(buf(bytes(b -> PolisCodecs.writeContract(b, contract))));
        assertEquals(512, read.events().get(1).length());
        // The prints agree because the events are not part of the print.
        assertEquals(contract.print(), read.print());
    }

    /** A sealed copy is the writer's own bytes, kept through nested sections, and dropped when the outer one ends by a throw. */
    @Test
    public void sealedCopiesHoldOnlyInsideTheSection() {
        Contract contract = contract();
        byte[] plain = bytes(b -> PolisCodecs.writeContract(b, contract));
        byte[][] seen = new byte[2][];
        try {
            Sealed.during(() -> {
                // Within the section, the row is the plain encoding of the contract as it stood at
                // that moment.
                Sealed.during(() -> seen[0] = bytes(b -> Sealed.row(b, contract, PolisCodecs::writeContract)));
                // The title changes after the copy is taken, yet the outer section still yields
                // the old bytes.
                contract.title("changed");
                seen[1] = bytes(b -> Sealed.row(b, contract, PolisCodecs::writeContract));
                throw new IllegalStateException("out");
            });
            fail();
        } catch (IllegalStateException expected) {
            // The section ended by the throw.
        }
        assertArrayEquals(plain, seen[0]);
        assertArrayEquals("the copy outlives the inner section", plain, seen[1]);
        // A new section after the throw encodes the changed title, so the copy did not outlive its
        // section.
        Sealed.during(() -> seen[0] = bytes(b -> Sealed.row(b, contract, PolisCodecs::writeContract)));
        assertEquals("a later section encodes afresh", "changed", PolisCodecs.readContract(buf(seen[0])).title());
    }
}
