/*
 * Checks the stored-value helpers through their static methods: the coin count, best scores per
 * game and their total, the heart count, and how a Games object adds to its score at a given
 * level.
 */
package com.soldanor.brainbooster.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredValuesTest {

    @Test
    public void coinsStartAtTenAndAddUp() {
        assertEquals(10, CoinEncrypt.getCoin());
        // Reading twice shows that reading does not change the starting 10.
        assertEquals(10, CoinEncrypt.getCoin());
        CoinEncrypt.addCoin(7);
        assertEquals(17, CoinEncrypt.getCoin());
        CoinEncrypt.setCoin(3);
        assertEquals(3, CoinEncrypt.getCoin());
    }

    @Test
    public void garbledCoinsReadAsZero() {
        PrefsHelper.setEncryptCoin("[1, 2, 3]");
        // A stored coin value of the wrong form reads back as 0.
        assertEquals(0, CoinEncrypt.getCoin());
    }

    @Test
    public void bestScorePerGameAndTotal() {
        ScoreEncrypt.setScore(300, GameItems.CALCULATE.name());
        // A lower score does not replace the best one, which stays 300.
        ScoreEncrypt.setScore(120, GameItems.CALCULATE.name());
        ScoreEncrypt.setScore(50, GameItems.FOUR_PLUS.name());
        assertEquals(300, ScoreEncrypt.getScore(GameItems.CALCULATE.name()));

        ScoreEncrypt.setTotalScore();
        // The STG total is the sum of the best scores, 300 + 50.
        assertEquals(350, ScoreEncrypt.getScore("STG"));
    }

    @Test
    public void heartsStayWithinZeroToFive() {
        PrefsHelper.setHeart(7);
        // Hearts are held between 0 and 5: 7 reads as 5, and -1 reads as 0.
        assertEquals(5, PrefsHelper.getHeart());
        PrefsHelper.setHeart(-1);
        assertEquals(0, PrefsHelper.getHeart());
    }

    @Test
    public void scoreGrowsByLevelTimesBase() {
        Games game = new Games((short) 7, (short) 20, (short) 25);
        game.setScore();
        game.setGameLevel((short) 3);
        game.setScore();
        // The first setScore adds 25, and the one at level 3 adds 3 × 25 = 75, for 100.
        assertEquals(25 + 3 * 25, game.getScore());
    }
}
