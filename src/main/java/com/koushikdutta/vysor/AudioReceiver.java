package com.koushikdutta.vysor;

public class AudioReceiver {
    /**
     * A static flag that stays false until something sets it.
     */
    public static boolean testSamsungInstall;
}
