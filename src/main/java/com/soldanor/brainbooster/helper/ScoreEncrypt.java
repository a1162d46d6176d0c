/*
 * Stores per-game best scores in shared preferences, encrypted with DES/CBC under keys the caller
 * gives, in the same text format as the coin balance: the Arrays.toString form of the cipher
 * bytes. setScore keeps the higher of the stored and the new score, while setTotalScore sums the
 * stored score of every GameItems entry and saves that sum, encrypted the same way, under "STG".
 * The key comes from a different fixed string than CoinEncrypt's, so the two classes cannot
 * decrypt each other's values.
 */
package com.soldanor.brainbooster.helper;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScoreEncrypt {
    private static final String name = "SCOREKEY";
    private static final byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final IvParameterSpec ivspec = new IvParameterSpec(iv);
    private static SecretKey secret;

    /**
     * Returns 0 both for a missing key and for any parse or decrypt failure.
     */
    public static int getScore(String key) {

        String hScore = PrefsHelper.getEncryptScore(key);
        if (hScore.equals("") || hScore.isEmpty()) {
            return 0;
        } else {

            try {
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                if (secret == null) {
                    generateKey();
                }
                cipher.init(Cipher.DECRYPT_MODE, secret, ivspec);

                // stored value is Arrays.toString output: strip the brackets
                String cipherText = hScore.substring(1);
                cipherText = cipherText.substring(0, cipherText.length() - 1);

                // After the brackets are stripped, "[12, -7]" leaves "12" and " -7"; trim removes
                // the space that Arrays.toString puts after each comma.
                String[] split = cipherText.split(",");
                byte[] byteArray = new byte[split.length];

                for (int i = 0; i < split.length; i++) {
                    byteArray[i] = Byte.valueOf(split[i].trim());
                }

                byte[] decryptedPlainTextArray = cipher.doFinal(byteArray);
                return Integer.parseInt(new String(decryptedPlainTextArray));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }


    /**
     * Takes the score first and the key second, the reverse of PrefsHelper.setEncryptScore. For
     * example, with 120 stored and 90 passed in, 120 is written back.
     */
    public static void setScore(int newScore, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            if (secret == null) {
                generateKey();
            }
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);
            String storedScore = PrefsHelper.getEncryptScore(key);
            // getScore builds its own Cipher, so this one stays in encrypt mode.
            int oScore = getScore(key);
            // keep the higher of the stored and the new score
            if (!storedScore.isEmpty() && !storedScore.equals("")) {
                newScore = (oScore >= newScore) ? oScore : newScore;
            }

            byte[] encryptedKey = cipher.doFinal(String.valueOf(newScore).getBytes("UTF-8"));

            String encrypted = Arrays.toString(encryptedKey);
            PrefsHelper.setEncryptScore(key, encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void generateKey() {
        secret = new SecretKeySpec(name.getBytes(), "DES");
    }



    /**
     * Sums getScore over every GameItems name, counting 0 for games with nothing stored, then
     * encrypts the sum. Unlike setScore, it always overwrites the earlier total. "STG" is not a
     * GameItems name, so the total is never added into itself.
     */
    public static void setTotalScore()
    {
        int totalScore = 0;
        for (int i = 0; i < GameItems.values().length; i++)
        {
            totalScore += getScore(GameItems.values()[i].name());
        }

        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            if (secret == null) {
                generateKey();
            }
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);

            byte[] encryptedKey = cipher.doFinal(String.valueOf(totalScore).getBytes("UTF-8"));
            String encrypted = Arrays.toString(encryptedKey);
            PrefsHelper.setEncryptScore("STG", encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
