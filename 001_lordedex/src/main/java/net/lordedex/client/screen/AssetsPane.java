package net.lordedex.client.screen;

/**
 * What the player owns: coin (the bank) and goods (the store), one face at a time under a strip.
 * It only lays out the strip and hands everything else to the face shown.
 */
final class AssetsPane extends Pane {

    private static final int UNDER_TABS = 6;

    private enum Face {
        COINS("polis.ui.assets_coins"), GOODS("polis.ui.assets_goods");

        final String key;

        Face(String key) {
            this.key = key;
        }
    }

    /** Static so a rebuild keeps the face. */
    private static Face face = Face.COINS;

    private final BankPane bank;
    private final StorePane store;

    /**
     * Both faces are held for the pane's life; only the shown one gets layout, drawing and input.
     */
    AssetsPane(BankPane bank, StorePane store) {
        this.bank = bank;
        this.store = store;
    }

    BankPane bank() {
        return bank;
    }

    void showCoins() {
        face = Face.COINS;
    }

    void showGoods() {
        face = Face.GOODS;
    }

    private Pane shown() {
        return face == Face.COINS ? bank : store;
    }

    /** Both faces read the screen, so both are attached with this pane. */
    @Override
    void attach(PolisScreen screen) {
        super.attach(screen);
        bank.attach(screen);
        store.attach(screen);
    }

    @Override
    void build(Rect area) {
        content = area;
        SegmentedTabs tabs = screen.tabsFor(area.width(), Face.COINS.key, Face.GOODS.key);
        screen.addTabs(tabs, area, face.ordinal(), i -> {
            // The tab index is taken as a Face ordinal, so the strip's keys must stay in enum
            // order.
            Face next = Face.values()[i];
            // The face being left is told to leave only when the face really changes; clicking the
            // shown tab just rebuilds.
            if (next != face)
                shown().leave();
            face = next;
            screen.rebuild();
        });
        // The face gets the area under the strip, with a gap of UNDER_TABS pixels.
        shown().build(area.belowTop(tabs.height() + UNDER_TABS));
    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        shown().draw(graphics, mouseX, mouseY);
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        return shown().click(mouseX, mouseY, button);
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        return shown().scroll(mouseX, mouseY, amount);
    }

    @Override
    boolean key(int keyCode) {
        return shown().key(keyCode);
    }

    @Override
    boolean back() {
        return shown().back();
    }

    @Override
    boolean ownsVerticalArrows() {
        return shown().ownsVerticalArrows();
    }

    @Override
    void leave() {
        // Both faces leave, not just the shown one, since both were attached.
        bank.leave();
        store.leave();
    }

    @Override
    void tick() {
        shown().tick();
    }

    @Override
    long dataRevision() {
        // Only the shown face's revision is reported.
        return shown().dataRevision();
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.MONEY;
    }
}
