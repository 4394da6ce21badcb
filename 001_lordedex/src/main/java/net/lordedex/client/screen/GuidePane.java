package net.lordedex.client.screen;

import net.minecraft.client.resources.language.I18n;

/**
 * The guide: an index of the topics shown on this client, grouped by direction, and one topic
 * at a time - its lead, its paragraphs and the figures that follow them, and a way to the
 * section the topic is about.
 */
final class GuidePane extends LinesPane {

    /** The topic shown, or null for the index. Static so a rebuild keeps it. */
    private static GuideTopic topic;

    /**
     * The topic is static but the scroll is not, so both entry points send the sheet back to the
     * top.
     */
    void showIndex() {
        topic = null;
        lines.top();
    }

    void show(GuideTopic shown) {
        topic = shown;
        lines.top();
    }

    @Override
    void build(Rect area) {
        content = area;
        lines.clear();
        if (topic == null)
            index();
        else
            page(topic, area.width());
        lines.build(screen, area);
    }

    private void index() {
        GuideDirection heading = null;
        for (GuideTopic each : GuideTopic.shown()) {
            // A heading starts whenever the direction changes. Topics of one direction must
            // therefore come consecutively from shown(), or that heading repeats.
            if (each.direction() != heading) {
                // There is a gap before every heading but the first.
                if (heading != null)
                    lines.gap();
                heading = each.direction();
                lines.head(I18n.m_118938_("polis.guide.direction." + heading.name().toLowerCase(java.util.Locale.ROOT)));
            }
            // show() only sets the static topic. The rebuild is what calls build() again and lays
            // out the page.
            lines.text(I18n.m_118938_(each.title())).press(() -> {
                show(each);
                screen.rebuild();
            });
        }
    }

    private void page(GuideTopic shown, int width) {
        // This empty row exists only to carry the back-to-index button.
        lines.text("").act("polis.ui.guide_index", () -> {
            showIndex();
            screen.rebuild();
        });
        lines.head(I18n.m_118938_(shown.title()));
        // The lead counts as a paragraph numbered GuideTopic.LEAD, so its figures are looked up by
        // that number.
        lines.para(GuideArms.paragraph(shown, shown.lead(), GuideTopic.LEAD));
        figures(shown, GuideTopic.LEAD, width);
        for (int i = 0; i < shown.paragraphs(); i++) {
            lines.gap().para(GuideArms.paragraph(shown, shown.paragraph(i), i));
            figures(shown, i, width);
        }
        String section = screen.sectionKeyAbout(shown);
        if (section != null)
            lines.gap().text(I18n.m_118938_("polis.ui.guide_goes_to", I18n.m_118938_(section)))
                .act(section, () -> screen.openSectionAbout(shown));
        // The money page leads to the counter where coin is minted.
        if (shown == GuideTopic.MONEY)
            lines.act("polis.ui.bank_counter", screen::openMint);
    }

    /** The figures that follow one paragraph, each laid out at the pane's width. */
    private void figures(GuideTopic shown, int paragraph, int width) {
        for (GuideFigure figure : GuideFigure.after(shown, paragraph)) {
            GuideFigure.Laid laid = figure.lay(font(), width);
            lines.gap().art(laid.height(), (graphics, at, mouseX, mouseY) -> laid.draw(graphics, font(), at, mouseX, mouseY));
        }
    }

    @Override
    boolean back() {
        // On the index there is nothing to go back to within the guide, so false passes the back
        // press on.
        if (topic == null)
            return false;
        showIndex();
        screen.rebuild();
        return true;
    }

    /** The guide keeps its place: a later visit finds the page where it was left. */
    @Override
    void leave() {
    }
}
