package net.lordedex.law;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One case before the court. The court service runs it; this holds what was filed, said and
 * decided. Text fields never hold semicolons, since the case travels as a row.
 */
public final class Case {
  /** Where a case stands. */
  public enum State { OPEN, CONVICTED, CLEARED, WITHDRAWN, LAPSED, VOID }

  private long id;
  /**
   * A new case is a trespass and open until a ruling changes its state.
   */
  private Ground ground = Ground.TRESPASS;
  private State state = State.OPEN;
  private UUID complainant;
  private String complainantName = "";
  private UUID accused;
  private String accusedName = "";
  private int marks;
  private int priors;
  /**
   * Starts as NONE so a case is never without a sentence.
   */
  private Tariff.Sentence sentence = Tariff.Sentence.NONE;
  private List<Long> offences = new ArrayList<>();
  private List<Offence.Act> deeds = new ArrayList<>();
  /** judge -> guilty. */
  private Map<UUID, Boolean> votes = new LinkedHashMap<>();
  private Map<UUID, String> recused = new LinkedHashMap<>();
  /** Judges who could have voted and did not, fixed when the case was decided. */
  private Set<UUID> missed = new LinkedHashSet<>();
  /** voter -> for exile. */
  private Map<UUID, Boolean> exileVotes = new LinkedHashMap<>();
  private boolean exileSought;
  private boolean exiled;
  private String exileLifted = "";
  private String exileAnswer = "";
  private long exileMark;
  private String defence = "";
  private String statement = "";
  private long filedAt;
  private long hearingEndsAt;
  private long decidedAt;
  private int claimed;
  private String subject = "";
  private String promise = "";
  /** The contract term a debt or promise case is about; -1 for none. */
  private int term = -1;
  private boolean unanswered;
  private boolean contested;
  private boolean byDefault;
  /** The blood mark a provocation case answers. */
  private long markId;
  /** Coin still owed to the complainant under this case. */
  private int lien;

  /**
   * All text starts empty, term is -1, and the other numbers are 0.
   */
  public Case() {}

  /**
   * Null names become empty. The state starts as OPEN and filedAt is now.
   */
  public Case(long id, Ground ground, UUID complainant, String complainantName, UUID accused,
              String accusedName, long now) {
    this.id = id;
    this.ground = ground;
    this.complainant = complainant;
    this.complainantName = complainantName == null ? "" : complainantName;
    this.accused = accused;
    this.accusedName = accusedName == null ? "" : accusedName;
    this.filedAt = now;
  }

  public long id() { return id; }
  public Ground ground() { return ground; }
  public State state() { return state; }
  public void state(State state) { this.state = state; }
  /**
   * Only OPEN counts; every decided or dropped state is closed.
   */
  public boolean open() { return state == State.OPEN; }
  public UUID complainant() { return complainant; }
  public String complainantName() { return complainantName; }
  public UUID accused() { return accused; }
  public String accusedName() { return accusedName; }
  public int marks() { return marks; }
  public void marks(int marks) { this.marks = marks; }
  public int priors() { return priors; }
  public void priors(int priors) { this.priors = priors; }
  public Tariff.Sentence sentence() { return sentence; }
  public void sentence(Tariff.Sentence sentence) { this.sentence = sentence; }
  /**
   * These return the held collections themselves, so changes made through them stay in the case.
   */
  public List<Long> offences() { return offences; }
  public List<Offence.Act> deeds() { return deeds; }
  public Map<UUID, Boolean> votes() { return votes; }
  public Map<UUID, String> recused() { return recused; }
  public Set<UUID> missed() { return missed; }
  public Map<UUID, Boolean> exileVotes() { return exileVotes; }
  public boolean exileSought() { return exileSought; }
  public void exileSought(boolean sought) { this.exileSought = sought; }
  public boolean exiled() { return exiled; }
  public void exiled(boolean exiled) { this.exiled = exiled; }
  /** Who lifted the exile; empty while it stands. */
  public String exileLifted() { return exileLifted; }
  public void exileLifted(String by) { this.exileLifted = by; }
  public String exileAnswer() { return exileAnswer; }
  public void exileAnswer(String answer) { this.exileAnswer = answer; }
  public long exileMark() { return exileMark; }
  public void exileMark(long markId) { this.exileMark = markId; }
  public String defence() { return defence; }
  public void defence(String defence) { this.defence = defence; }
  public String statement() { return statement; }
  public void statement(String statement) { this.statement = statement; }
  public long filedAt() { return filedAt; }
  /** When the hearing closes; 0 while it waits for the accused. */
  public long hearingEndsAt() { return hearingEndsAt; }
  public void hearingEndsAt(long at) { this.hearingEndsAt = at; }
  public long decidedAt() { return decidedAt; }
  public void decidedAt(long at) { this.decidedAt = at; }
  public int claimed() { return claimed; }
  public void claimed(int claimed) { this.claimed = claimed; }
  /** The contract or the tolls the case is about. */
  public String subject() { return subject; }
  public void subject(String subject) { this.subject = subject; }
  public String promise() { return promise; }
  public void promise(String promise) { this.promise = promise; }
  public int term() { return term; }
  public void term(int term) { this.term = term; }
  /** The hearing began without the accused having come back. */
  public boolean unanswered() { return unanswered; }
  public void unanswered(boolean unanswered) { this.unanswered = unanswered; }
  public boolean contested() { return contested; }
  public void contested(boolean contested) { this.contested = contested; }
  /** Decided by the default judgment for want of votes. */
  public boolean byDefault() { return byDefault; }
  public void byDefault(boolean byDefault) { this.byDefault = byDefault; }
  public long markId() { return markId; }
  public void markId(long markId) { this.markId = markId; }
  public int lien() { return lien; }
  /**
   * Clamped at 0, so paying more than is owed leaves nothing owed: lien(-5) stores 0.
   */
  public void lien(int lien) { this.lien = Math.max(0, lien); }
}
