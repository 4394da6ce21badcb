package net.lordedex.client.screen;

/**
 * A list beside the detail of its chosen item. On a narrow pane the two stack: the list alone
 * until something is chosen, then the detail alone under a row for the way back.
 */
final class Split {

    /**
     * Narrower than this, list and detail take turns; the default 427-wide window leaves the content
     * about 300 wide, which still holds both.
     */
    private static final int STACK_BELOW = 280;
    private static final int GAP = 12;
    private static final int BACK_H = 18;

    private final Rect list;
    private final Rect detail;
    private final Rect back;
    private final boolean showsList;
    private final boolean showsDetail;

    private Split(Rect list, Rect detail, Rect back, boolean showsList, boolean showsDetail) {
        this.list = list;
        this.detail = detail;
        this.back = back;
        this.showsList = showsList;
        this.showsDetail = showsDetail;
    }

    static boolean stacks(Rect area) {
        return area.width() < STACK_BELOW;
    }

    /** The list takes {@code listSharePercent} of the width, at most {@code listMax}. */
    static Split of(Rect area, int listSharePercent, int listMax, boolean chosen) {
        // When stacked and chosen, the back row takes the top 18 pixels and the detail starts 24
        // down. The list rect is still passed, but showsList is false.
        if (stacks(area)) {
            return chosen
                    ? new Split(area, area.belowTop(BACK_H + 6), area.top(BACK_H), false, true)
                    : new Split(area, area, null, true, false);
        }
        // For a 400-wide area, 40% and listMax 150: the list is min(150, 160) = 150 and the detail
        // starts 162 in.
        int listWidth = Math.min(listMax, area.width() * listSharePercent / 100);
        return new Split(area.withWidth(listWidth), area.rightOf(listWidth + GAP), null, true, true);
    }

    Rect list() {
        return list;
    }

    Rect detail() {
        return detail;
    }

    boolean showsList() {
        return showsList;
    }

    boolean showsDetail() {
        return showsDetail;
    }

    /** The row for a back button, when the detail stands alone; null otherwise. */
    Rect back() {
        return back;
    }
}
