package net.lordedex.law;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One closed rift: the world it struck, its crew, and the name that world was given. */
public final class AtlasEntry {
  private int strike;
  private String rift = "";
  private List<UUID> crew = new ArrayList<>();
  private List<String> crewNames = new ArrayList<>();
  private long closedAt;
  private int layer;
  /** The world's name, carried by every entry of its strike; null while unnamed. */
  private String name;

  /**
   * Lists start empty and the name null.
   */
  public AtlasEntry() {}

  public AtlasEntry(int strike, String rift, List<UUID> crew, List<String> crewNames, long closedAt, int layer) {
    this.strike = strike;
    // A null rift is kept as the empty string.
    this.rift = rift == null ? "" : rift;
    // The crew lists are copied, so later changes to the caller's lists do not reach the entry.
    this.crew = new ArrayList<>(crew);
    this.crewNames = new ArrayList<>(crewNames);
    this.closedAt = closedAt;
    this.layer = layer;
  }

  public int strike() { return strike; }
  public String rift() { return rift; }
  public List<UUID> crew() { return crew; }
  public List<String> crewNames() { return crewNames; }
  public long closedAt() { return closedAt; }
  /** The dark band the rift closed in; -1 for the safe band. */
  public int layer() { return layer; }
  /**
   * Package-private, so a world is named only from within the law package.
   */
  String name() { return name; }
  void name(String name) { this.name = name; }
}
