// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions: the texts offered for a partly typed
// argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {

    /**
     * The list is dropped here; brigadier's Suggestions keeps it.
     */
    public Suggestions(List<String> list) {
    }

}
