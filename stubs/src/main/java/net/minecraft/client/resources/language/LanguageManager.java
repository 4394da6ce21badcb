// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.LanguageManager: only what Polis calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    /** The selected language code; the host may change it. */
    public String selected = "en_us";

    public String m_264236_() { return selected; }
}
