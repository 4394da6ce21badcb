package net.lordedex.client.screen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

/**
 * Presses awaiting the server's answer. A key is held from its send until anything comes back
 * (the data moves or a board answers), or a few seconds pass, so repeated clicks are not sent
 * twice.
 */
final class Pending {

    private Pending() {
    }

    /**
     * A key is released after 5 seconds even if nothing comes back.
     */
    private static final long HELD_MILLIS = 5_000;

    /** What the data stood at when each key was sent. */
    private record Sent(long at, long revision, long answers) {
    }

    /**
     * This map is static, so a held key outlasts the screen. An entry is removed only when waiting
     * sees it answered.
     */
    private static final Map<String, Sent> SENT = new HashMap<>();

    /** Runs the send, unless the same key is still waiting. */
    static void send(String key, Runnable send) {
        if (waiting(key)) return;
        // The snapshot is taken before the send runs, so a change the send causes right away still
        // counts as an answer.
        SENT.put(key, new Sent(System.currentTimeMillis(), ClientState.revision(), ClientState.boardAnswers()));
        send.run();
    }

    static boolean waiting(String key) {
        Sent sent = SENT.get(key);
        if (sent == null) return false;
        // Any revision change or board answer releases the key, even one unrelated to this press.
        boolean answered = ClientState.revision() != sent.revision() || ClientState.boardAnswers() != sent.answers()
                || System.currentTimeMillis() - sent.at() > HELD_MILLIS;
        if (answered) SENT.remove(key);
        return !answered;
    }

    /** Why a press is held back, or null when it is free. */
    static Component why(String key) {
        return waiting(key) ? Component.m_237115_("polis.ui.why_sending") : null;
    }
}
