package net.lordedex.post;

import java.util.ArrayList;
import java.util.List;

/**
 * One note filed in an inbox: a chat key with its arguments, the link it points to, and how many
 * times the same note came again and was folded into it. Times are epoch milliseconds.
 */
public final class Entry {

    private long at;
    private String key = "";
    private List<String> tokens = new ArrayList<>();
    /** The link followed from the note, or "". */
    private String name = "";
    private boolean grave;
    /** Times the note came, this one included. */
    private int count = 1;

    /** For Gson. */
    private Entry() {}

    /** The tokens must already be free of ';', as Herald makes them. */
    public Entry(long at, String key, List<String> tokens, String name) {
        this.at = at;
        this.key = key;
        // A copy, so later changes to the caller's list do not reach the note.
        this.tokens = new ArrayList<>(tokens);
        this.name = name;
    }

    /** A grave note is one of warning or loss. */
    public Entry grave(boolean grave) {
        this.grave = grave;
        return this;
    }

    public long at() { return at; }
    public String key() { return key; }
    public String name() { return name; }
    public boolean grave() { return grave; }

    /** The same note again: counted, and brought up to date. */
    public void fold(long now, List<String> tokens) {
        count++;
        at = now;
        // The newest tokens replace the old ones rather than joining them.
        this.tokens = new ArrayList<>(tokens);
    }

    /** The same note past the sender's allowance: only counted, so it raises no new alert. */
    public void foldQuietly() {
        // The time is left alone, so the inbox's unread count, which compares it with seenAt, does
        // not rise.
        count++;
    }

    /** The row the client reads: {@code at;key;link;grave;count;token...}, grave as 1 or 0. */
    public String row() {
        // Only the link has ';' replaced. The key and the tokens go in as they are, so they must
        // hold none.
        StringBuilder row = new StringBuilder().append(at).append(';').append(key).append(';')
                .append(name.replace(';', ',')).append(';').append(grave ? 1 : 0).append(';').append(count);
        // Tokens come last, so a reader takes every field from the sixth on as a token, however
        // many there are.
        for (String token : tokens) row.append(';').append(token);
        return row.toString();
    }
}
