package net.lordedex.client.screen;

/** The ways into the guide: the index groups its topics by who they are for. */
enum GuideDirection {
    /**
     * Each constant's name, lowercased, forms its heading key polis.guide.direction.<name>.
     */
    START,
    ENGINEER,
    STEWARD,
    CITIZEN,
    FIGHTER,
    EXPLORER
}
