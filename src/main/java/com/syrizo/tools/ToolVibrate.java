/*
 * Wraps the system Vibrator for one-shot and patterned vibration. Each vibrate call stores the
 * service it fetched, and vibrateStop cancels through that stored instance, so stopping only has
 * an effect after a vibrate call.
 */
package com.syrizo.tools;

import android.content.Context;
import android.os.Vibrator;

public class ToolVibrate {
    
    /**
     * Holds the vibrator from the latest vibrate call; it stays null until one of them runs.
     */
    private static Vibrator vibrator;
    /**
     * 震动一次
     */
    public static void vibrateOnce(Context context, int milliseconds){
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
    /**
     * 复杂震动，比上方有更多的定制行为
     * @param pattern      该参数接受一个数组，参数类型是一个长整形的数组，每一个元素代表震动的毫秒数，元素奇数位为停止震动的毫秒数，偶数位为继续震动的毫秒数
     * @param repeatCount  重复次数；当前只有两个值：-1不重复，0一直震动
     */
    public static void vibrateComplicated(Context context, long[] pattern, int repeatCount){
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeatCount);
    }
    /**
     * 停止震动
     */
    public static void vibrateStop(){
        // The null check lets vibrateStop be called before any vibration without failing.
        if(vibrator != null){
            vibrator.cancel();
        }
    }
}
