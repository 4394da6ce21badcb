// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command line that
// does not parse, with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes only a message; brigadier's takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
