package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;

/**
 * What a player action came to: a message key with its arguments, whether it succeeded, and
 * whether it changed anything worth saving. Polis.handle sends the key as a notice.
 */
public final class Result {

    private final boolean ok;
    private final boolean changed;
    private final String key;
    private final List<String> args;

    private Result(boolean ok, boolean changed, String key, Object... args) {
        this.ok = ok;
        this.changed = changed;
        this.key = key;
        // Arguments go out as text, so they are turned into strings once, here.
        List<String> text = new ArrayList<>(args == null ? 0 : args.length);
        if (args != null) {
            for (Object arg : args) {
                text.add(String.valueOf(arg));
            }
        }
        // String.valueOf never gives null, so copyOf cannot fail here, and the unmodifiable list
        // can be handed out by args().
        this.args = List.copyOf(text);
    }

    /** A success that changed the state. */
    public static Result ok(String key, Object... args) {
        return new Result(true, true, key, args);
    }

    /** A success that changed nothing: shown as a message, not as an error, and nothing is saved. */
    public static Result same(String key, Object... args) {
        return new Result(true, false, key, args);
    }

    /** A refusal; whatever a failing path changed on its way is saved with the next change. */
    public static Result fail(String key, Object... args) {
        // A refusal always reports changed as false, even when a failing path changed something.
        return new Result(false, false, key, args);
    }

    public boolean ok() {
        return ok;
    }

    public boolean changed() {
        return changed;
    }

    public String key() {
        return key;
    }

    public List<String> args() {
        return args;
    }
}
