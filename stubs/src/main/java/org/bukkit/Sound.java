package org.bukkit;

/** Stand-in for Bukkit's Sound: a few sounds of the game, each with its registry key. */
public interface Sound extends Keyed {
    Sound BLOCK_NOTE_BLOCK_PLING = sound("block.note_block.pling");
    Sound BLOCK_NOTE_BLOCK_CHIME = sound("block.note_block.chime");
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = sound("entity.experience_orb.pickup");
    Sound ENTITY_PLAYER_LEVELUP = sound("entity.player.levelup");

    private static Sound sound(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return () -> namespacedKey;
    }
}
