package net.lordedex.land;

import java.util.UUID;

/** A toll debt run up on one holder's ways: open while owed, settled once paid or written off. */
public final class Passage {

  private long id;
  private UUID payer;
  private String payerName = "";
  private UUID holder;
  private String holderName = "";
  private int owed;
  private int chunks;
  private long lastAt;
  private boolean settled;
  private boolean lapsed;

  public Passage() {}

  public Passage(long id, UUID payer, String payerName, UUID holder, String holderName, long now) {
    this.id = id;
    this.payer = payer;
    this.payerName = payerName;
    this.holder = holder;
    this.holderName = holderName;
    this.lastAt = now;
  }

  /** More chunks crossed unpaid. */
  public void add(int chunks, int amount, long now) {
    this.chunks += chunks;
    // A negative amount adds nothing, so owed never falls here.
    this.owed += Math.max(0, amount);
    this.lastAt = now;
  }

  /** Pays toward the debt; it settles once nothing is owed. */
  public void pay(int amount, long now) {
    // Overpaying stops at zero and a negative payment counts as none. Nothing in this class clears
    // settled again once it is set.
    owed = Math.max(0, owed - Math.max(0, amount));
    lastAt = now;
    if (owed == 0) settled = true;
  }

  public long id() { return id; }
  public UUID payer() { return payer; }
  public String payerName() { return payerName; }
  public UUID holder() { return holder; }
  public String holderName() { return holderName; }
  public int owed() { return owed; }
  public int chunks() { return chunks; }
  public long lastAt() { return lastAt; }
  public boolean settled() { return settled; }
  public boolean lapsed() { return lapsed; }
  public void lapsed(boolean lapsed) { this.lapsed = lapsed; }
}
