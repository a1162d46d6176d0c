/*
 * Static accessors over AppHelper.prefs, mostly one get/set pair per stored setting: hearts, the
 * encrypted coin and score strings, refresh and last-seen times, and the sound, music, vibrate,
 * auto sign-in and return-home flags. Every method reads AppHelper.prefs directly, so all of them
 * need AppHelper.onCreate to have run first. Writes use apply(), which updates the in-memory
 * values at once and saves to disk in the background.
 */
package com.soldanor.brainbooster.helper;

public class PrefsHelper {

    /**
     * With nothing stored the count is 5, the same value setHeart caps at.
     */
    public static int getHeart()
    {
        return AppHelper.prefs.getInt("hearts", 5);
    }

    /**
     * Clamps to the range 0..5 before saving, so setHeart(7) stores 5 and setHeart(-2) stores 0.
     */
    public static void setHeart(int hearts)
    {
        if (hearts > 5)
        {
            hearts = 5;
        }else if (hearts < 0)
        {
            hearts = 0;
        }
        AppHelper.prefs.edit().putInt("hearts", hearts).apply();
    }


    /**
     * Holds the CoinEncrypt text; the empty-string default tells CoinEncrypt that no balance has
     * been saved yet.
     */
    public static void setEncryptCoin(String encrypted)
    {
        AppHelper.prefs.edit().putString("SettingX", encrypted).apply();
    }

    public static String getEncryptCoin() {
        return AppHelper.prefs.getString("SettingX", "");
    }

    /**
     * Returns an empty string for an absent key, which ScoreEncrypt.getScore reads as a score of
     * 0.
     */
    public static String getEncryptScore(String key)
    {
        return AppHelper.prefs.getString(key, "");
    }

    public static void setEncryptScore(String key,  String score)
    {
        AppHelper.prefs.edit().putString(key, score).apply();
    }

    /**
     * Plain int scores share the store with the encrypted strings, so one key must stay with one
     * type: getInt on a key holding a string throws ClassCastException.
     */
    public static void setScore(String key, int score) {
        AppHelper.prefs.edit().putInt(key, score).apply();
    }

    public static int getScore(String key)
    {
        return AppHelper.prefs.getInt(key, 0);
    }

    /**
     * Adds five minutes (300000 ms) to the previously stored time, not to the current time; with
     * nothing stored the result is 300000.
     */
    public static void incrementRefreshTime()
    {
        long currentTime = getRefreshTime();
        currentTime = currentTime + (1000 * 60 * 5);
        AppHelper.prefs.edit().putLong("timeToRefresh", currentTime).apply();
    }

    public static void setRefreshTime(long time)
    {
        AppHelper.prefs.edit().putLong("timeToRefresh", time).apply();
    }

    public static long getRefreshTime()
    {
        return AppHelper.prefs.getLong("timeToRefresh", 0);
    }

    public static boolean isSoundEnabled()
    {
        return AppHelper.prefs.getBoolean("settingsSound", true);
    }
    public static void setSoundEnabled(boolean val)
    {
        AppHelper.prefs.edit().putBoolean("settingsSound", val).apply();
    }

    public static boolean isMusicEnabled()
    {
        return AppHelper.prefs.getBoolean("settingsMusic", true);
    }
    public static void setMusicEnabled(boolean val)
    {
        AppHelper.prefs.edit().putBoolean("settingsMusic", val).apply();
    }

    public static boolean isVibrateEnabled()
    {
        return AppHelper.prefs.getBoolean("settingsVibrate", true);
    }
    public static void setVibrateEnabled(boolean val)
    {
        AppHelper.prefs.edit().putBoolean("settingsVibrate", val).apply();
    }

    public static boolean isAutoSigninEnabled()
    {
        return AppHelper.prefs.getBoolean("settingsAutoSignin", false);
    }
    public static void setAutoSigninEnabled(boolean val)
    {
        AppHelper.prefs.edit().putBoolean("settingsAutoSignin", val).apply();
    }

    public static void setLastTime()
    {
        AppHelper.prefs.edit().putLong("lastTime", System.currentTimeMillis()).apply();
    }

    /**
     * With nothing stored, returns the current time, so a first read shows no elapsed time.
     */
    public static long getLastTime()
    {
        return AppHelper.prefs.getLong("lastTime", System.currentTimeMillis());
    }

    public static boolean getReturnHome()
    {
        return AppHelper.prefs.getBoolean("returnHome", false);
    }
    public static void setReturnHome(boolean val)
    {
        AppHelper.prefs.edit().putBoolean("returnHome", val).apply();
    }
}
