package net.lordedex.land;

/** Ways: titles opened as roads, never barred, and the toll they charge. Both take a null title. */
public final class Ways {

  private Ways() {}

  public static boolean isWay(Title title) {
    return title != null && title.way();
  }

  /** The toll per chunk, or 0 when the title is no way or the way is free. */
  public static int tollOf(Title title) {
    // A negative toll reads as free.
    return isWay(title) ? Math.max(0, title.toll()) : 0;
  }
}
