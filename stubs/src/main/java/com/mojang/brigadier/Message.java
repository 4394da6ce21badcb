// Stand-in for brigadier's com.mojang.brigadier.Message: text a command can show.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
