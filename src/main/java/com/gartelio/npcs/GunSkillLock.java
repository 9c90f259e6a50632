package com.gartelio.npcs;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.crafting.GunSmithTableRecipe;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Each weapon family and attachment slot maps to a skill tag; crafting it at
 * the gun smith table requires the player to carry the matching tag.
 */
public final class GunSkillLock {

    /** type → {skill tag, display name, plural for the refusal message}. */
    static final Map<String, String[]> BRANCHES = Map.of(
            "pistol", new String[]{"gartelio_arma_pistola", "Pistolas", "pistolas"},
            "smg", new String[]{"gartelio_arma_smg", "Submetralhadoras", "submetralhadoras"},
            "shotgun", new String[]{"gartelio_arma_espingarda", "Espingardas", "espingardas"},
            "rifle", new String[]{"gartelio_arma_fuzil", "Fuzis", "fuzis"},
            "sniper",
            new String[]{"gartelio_arma_precisao", "Rifles de precisão", "rifles de precisão"},
            "mg", new String[]{"gartelio_arma_metralhadora", "Metralhadoras", "metralhadoras"},
            "rpg",
            new String[]{"gartelio_arma_lancador", "Lançadores", "lançadores"});

    /** Attachment slot → {skill tag, display name, plural for the refusal message}.
     *  Slot names match TaCZ's AttachmentType enum (lowercased). */
    static final Map<String, String[]> ATTACHMENTS = Map.of(
            "grip",
            new String[]{"gartelio_acessorio_empunhadura", "Empunhaduras", "empunhaduras"},
            "stock",
            new String[]{"gartelio_acessorio_coronha", "Coronhas", "coronhas"},
            "scope", new String[]{"gartelio_acessorio_mira", "Miras", "miras"},
            "laser", new String[]{"gartelio_acessorio_laser", "Lasers", "lasers"},
            "muzzle",
            new String[]{"gartelio_acessorio_bocal", "Bocais", "bocais (supressores, freios e baionetas)"},
            "extended_mag",
            new String[]{"gartelio_acessorio_carregador", "Carregadores",
                    "carregadores e munição especial"});

    private GunSkillLock() {
    }

    /** The branch for a gun type; unknown types fall back to rifles. */
    static String[] branch(String type) {
        // Any type not listed, including the empty string used when the gun index is missing, is
        // checked as a rifle.
        return BRANCHES.getOrDefault(type, BRANCHES.get("rifle"));
    }

    /** The branch for an attachment slot; unknown slots fall back to scopes. */
    static String[] attachmentBranch(String type) {
        // Any slot not listed, including the empty string from a missing index, is checked as a
        // scope.
        return ATTACHMENTS.getOrDefault(type, ATTACHMENTS.get("scope"));
    }

    /** Whether the player may craft this gun smith recipe; on refusal the player is told which skill is missing. */
    public static boolean allowed(Player player, ResourceLocation recipeId) {
        // Creative players are never blocked. On the client this always returns true, so only the
        // server decision counts.
        if (player.m_7500_() || player.m_9236_().m_5776_()) {
            return true;
        }
        Recipe<?> recipe = player.m_9236_().m_7465_().m_44043_(recipeId).orElse(null);
        if (!(recipe instanceof GunSmithTableRecipe table)) {
            // Recipes from other crafting stations are not skill-locked.
            return true;
        }
        ItemStack output = table.getOutput();
        // Guns use their family's branch; otherwise attachments use their slot's.
        String[] branch;
        var gun = IGun.getIGunOrNull(output);
        if (gun != null) {
            String type = TimelessAPI.getCommonGunIndex(gun.getGunId(output))
                    .map(i -> i.getType())
                    .orElse("");
            branch = branch(type);
        } else {
            var attachment = IAttachment.getIAttachmentOrNull(output);
            if (attachment == null) {
                // Table outputs that are neither guns nor attachments need no skill.
                return true;
            }
            String slot = TimelessAPI.getCommonAttachmentIndex(attachment.getAttachmentId(output))
                    .map(i -> i.getType().name().toLowerCase(Locale.ROOT))
                    .orElse("");
            branch = attachmentBranch(slot);
        }
        // The skill tag is an entity tag carried by the player. Index 0 holds the tag, index 1 the
        // display name and index 2 the plural used in the message.
        if (player.m_19880_().contains(branch[0])) {
            return true;
        }
        // The true flag shows the refusal in the action bar, not in chat.
        player.m_5661_(
                Component.m_237113_("Você ainda não sabe montar " + branch[2]
                        + " (Armeiro: " + branch[1] + ")."), true);
        player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 0.6F, 1.0F);
        return false;
    }
}
