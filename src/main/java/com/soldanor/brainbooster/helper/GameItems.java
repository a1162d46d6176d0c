/*
 * Names the games; each name() keys that game's stored score.
 */
package com.soldanor.brainbooster.helper;

public enum  GameItems {
    SOUND_MEMORY, FOUR_PLUS, ARROW_MEMORY, CIRCLE_MEMORY, MORE_COLORS,
    MATCH_MEMORY, NUMBERS, COLOR_PICK, CALCULATE, COLOR_SPEED;
}
