/*
 * Keeps the player's coin balance in shared preferences as DES/CBC ciphertext instead of a plain
 * number. The integer is written as decimal text, encrypted, and stored as the Arrays.toString
 * form of the cipher bytes, for example "[12, -7, ...]"; getCoin parses that text back into bytes,
 * decrypts them and parses the integer. The key is built lazily from a fixed string on first use
 * and cached, and it is used with one fixed IV by all three public methods.
 */
package com.soldanor.brainbooster.helper;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CoinEncrypt {
    private static final String name = "COINKEY0";
    private static final byte[] iv = {1,2,3,4,5,6,7,8};
    private static final IvParameterSpec ivspec = new IvParameterSpec(iv);
    private static SecretKey secret;
    /**
     * Balance for a player with nothing stored; getCoin writes it on that first read, so later
     * reads decrypt instead of defaulting.
     */
    private static final int DEFAULT_COIN = 10;

    /**
     * A failure while parsing or decrypting returns 0, not the default, so a corrupted value reads
     * as an empty balance.
     */
    public static int getCoin()
    {
        String hCoin = PrefsHelper.getEncryptCoin();
        if (hCoin.equals("") || hCoin.isEmpty()) {
            setCoin(DEFAULT_COIN);
            return DEFAULT_COIN;
        }else {

            try {
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                if (secret == null) {
                    generateKey();
                }
                cipher.init(Cipher.DECRYPT_MODE, secret, ivspec);

                // stored value is Arrays.toString output: strip the brackets
                String cipherText = hCoin.substring(1);
                cipherText = cipherText.substring(0, cipherText.length() - 1);

                String[] split = cipherText.split(",");
                byte[] byteArray = new byte[split.length];

                for (int i = 0; i < split.length; i++) {
                    byteArray[i] = Byte.valueOf(split[i].trim());
                }

                // PKCS5 padding fills to whole 8-byte blocks: a balance of 10 is the 2 bytes "10",
                // which become one block, so the stored list holds 8 numbers.
                byte[] decryptedPlainTextArray = cipher.doFinal(byteArray);
                return Integer.parseInt(new String(decryptedPlainTextArray));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }


    /**
     * Decrypts the current balance through getCoin, adds coin and writes the sum back; with
     * nothing stored, coin alone becomes the balance. A negative coin subtracts, and the result is
     * not held at zero or above.
     */
    public static void addCoin(int coin)
    {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            if (secret == null)
            {
                generateKey();
            }
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);
            String storedCoin = PrefsHelper.getEncryptCoin();
            if (!storedCoin.isEmpty() && !storedCoin.equals("")) {
                // getCoin builds its own Cipher, so the one initialized above stays in encrypt
                // mode.
                coin = coin + getCoin();
            }

            byte[] encryptedKey = cipher.doFinal(String.valueOf(coin).getBytes("UTF-8"));
            String encrypted = Arrays.toString(encryptedKey);
            PrefsHelper.setEncryptCoin(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored balance without reading the old one.
     */
    public static void setCoin(int coin)
    {
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            if (secret == null)
            {
                generateKey();
            }
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);

            byte[] encryptedKey = cipher.doFinal(String.valueOf(coin).getBytes("UTF-8"));
            String encrypted = Arrays.toString(encryptedKey);
            PrefsHelper.setEncryptCoin(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void generateKey()
    {
        // The eight bytes of name form the eight-byte DES key; it is built once and cached in
        // secret for the life of the process.
        secret = new SecretKeySpec(name.getBytes(), "DES");
    }

}
