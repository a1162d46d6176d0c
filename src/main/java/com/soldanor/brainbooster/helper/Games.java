/*
 * Holds the state of one game session (level, running score, correct and wrong counts, round
 * number) plus shared constants for coin rewards and timings. The three-argument constructor sets
 * winnerCoin, winnerAnswer and baseScore, which the no-argument one leaves at 0. The score only
 * grows through setScore, which adds level times baseScore on each call.
 */
package com.soldanor.brainbooster.helper;

public class Games {
    private short gameLevel = 1;
    private int score;
    private short correctAnswer;
    /**
     * Milliseconds; getGameTime reports 5000 ms more than this.
     */
    private final int FINISHING_TIME = 85000;
    private short wrongAnswer;
    private short gameRound;
    public final static int TIME_TO_ADD = 900;
    public final static int TIME_TO_REDUCE = 500;
    public static final int COIN_FOUR_PLUS = 10;
    //arrow memory
    public static final int COIN_ARROW_MEMORY = 5;
    //circle memory
    public static final int COIN_CIRCLE_MEMORY = 6;
    //more colors
    public static final int COIN_MORE_COLOR = 5;
    //sound memory
    public static final int COIN_SOUND_MEMORY = 7;
    public static final int COIN_NUMBERS = 6;
    public static final int COIN_COLOR_PICK = 5;
    public static final int COIN_COLOR_SPEED = 5;
    public static final int COIN_CALCULATE = 7;
    public static final int COIN_MATCH_MEMORY = 7;
    // the price of one heart in home's add-heart dialog
    public static final int COIN_ADD_HEART = 10;

    private short winnerCoin;
    private short winnerAnswer;
    private short baseScore;

    /**
     * Here baseScore stays 0, so setScore adds nothing until setBaseScore is called.
     */
    public Games () {}

    public Games(short coin, short win,  short base)
    {
        winnerCoin = coin;
        winnerAnswer = win;
        baseScore = base;
    }

    public short getGameLevel() {
        return gameLevel;
    }

    public void setGameLevel(short gameLevel) {
        this.gameLevel = gameLevel;
    }

    public int getScore() {
        return score;
    }

    /**
     * Takes no argument: each call adds gameLevel × baseScore to the running total, e.g. level 3
     * with base 20 adds 60. Both shorts are promoted to int for the product, so it does not wrap
     * at the short limit.
     */
    public void setScore() {
        this.score = score + gameLevel * baseScore;
    }

    public short getCorrectAnswer() {
        return correctAnswer;
    }

    public void incCorrectAnswer() {
        this.correctAnswer++;
    }

    /**
     * Clamped so repeated penalties never leave a negative count: at 0, the decrement gives -1 and
     * is reset to 0. incCorrectAnswer has no such cap.
     */
    public void decCorrectAnswer() {
        this.correctAnswer--;
        if (correctAnswer < 0)
        {
            correctAnswer = 0;
        }
    }
    public void setCorrectAnswer(short correctAnswer) {
        this.correctAnswer = correctAnswer;
    }
    public short getWrongAnswer() {
        return wrongAnswer;
    }

    public void incWrongAnswer() {
        this.wrongAnswer++;
    }


    public short getGameRound() {
        return gameRound;
    }

    public void setGameRound(short gameRound) {
        this.gameRound = gameRound;
    }

    public short getBaseScore() {
        return baseScore;
    }

    public void setBaseScore(short baseScore) {
        this.baseScore = baseScore;
    }

    public short getWinnerCoin() {
        return winnerCoin;
    }

    public void setWinnerCoin(short winnerCoin) {
        this.winnerCoin = winnerCoin;
    }

    public short getWinnerAnswer() {
        return winnerAnswer;
    }

    public void setWinnerAnswer(short winnerAnswer) {
        this.winnerAnswer = winnerAnswer;
    }

    public int getFinishingTime()
    {
        return FINISHING_TIME;
    }

    /**
     * 85000 + 5000 = 90000 ms.
     */
    public int getGameTime() {
        return FINISHING_TIME + 5000;
    }

    public short getVibrateRate()
    {
        return 100;
    }

    /**
     * 1000 × 60 × 5 = 300000 ms, five minutes, the same step that PrefsHelper.incrementRefreshTime
     * adds.
     */
    public int getHeartRefreshTime()
    {
        return 1000 * 60 * 5;
    }

}
