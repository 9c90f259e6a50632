// Stand-in for Minecraft's SharedSuggestionProvider: only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** Whether the typed text begins the candidate or one of the parts after its underscores ("med" fits "military_medic"). */
    static boolean m_82954_(String typed, String candidate) {
        String part = candidate;
        while (!part.startsWith(typed)) {
            int underscore = part.indexOf('_');
            if (underscore < 0) return false;
            part = part.substring(underscore + 1);
        }
        return true;
    }
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) if (m_82954_(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) { return m_82970_(Arrays.asList(candidates), builder); }
}
