/*
 * Builds styled toasts for the app. The normal, warning, info, success and error helpers fill in
 * defaults for icon, colours and duration, then funnel into the eight-argument custom method. That
 * method inflates the toast layout, picks a tinted or plain frame and installs the result on one
 * shared Toast. The custom builders return the toast without showing it, so the caller must call
 * show(); the showToast helpers instead show system toasts at once. doubleClickExit keeps a
 * timestamp across calls to detect two back presses within two seconds.
 */
package com.syrizo.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrizo.tms.R;

/**
 * 自定义的toast
 */

public class ToolToast {

    private static final String TOAST_TYPEFACE = "sans-serif-condensed";

    /**点击返回按钮两次后退出程序*/
    private static long mExitTime;
    /**
     * Used only by showToast(Context, String, int): created on its first call, after which later
     * calls only change its text.
     */
    private static Toast mToast;

    /**
     * Shared by every custom build: it is created once with the first context passed, then given a
     * fresh view on each call, so every returned toast is the same object.
     */
    private static Toast currentToast;

    /**
     * The text colour used by all the typed helpers; the four colours below are tints for the
     * toast frame.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private static final int ERROR_COLOR = Color.parseColor("#FD4C5B");
    private static final int INFO_COLOR = Color.parseColor("#3F51B5");
    private static final int SUCCESS_COLOR = Color.parseColor("#388E3C");
    private static final int WARNING_COLOR = Color.parseColor("#FFA900");
    // 正常类型的toast
    public static Toast normal(Context context, String message) {
        return normal(context, message, Toast.LENGTH_SHORT, null, false);
    }
    public static Toast normal(Context context, String message, Drawable icon) {
        // Icon variants pass withIcon true, so a null icon makes custom throw
        // IllegalArgumentException.
        return normal(context, message, Toast.LENGTH_SHORT, icon, true);
    }
    public static Toast normal(Context context, String message, int duration) {
        return normal(context, message, duration, null, false);
    }
    public static Toast normal(Context context, String message, int duration, Drawable icon) {
        return normal(context, message, duration, icon, true);
    }
    public static Toast normal(Context context, String message, int duration, Drawable icon, boolean withIcon){
        // Plain toasts go through the six-argument custom, which turns tinting off, so they get
        // the untinted frame.
        return custom(context, message, icon, DEFAULT_TEXT_COLOR, duration, withIcon);
    }
    // 警告类型的toast
    public static Toast warning(Context context, String message) {
        return warning(context, message, Toast.LENGTH_SHORT);
    }
    public static Toast warning(Context context, String message, int duration) {
        return warning(context, message, duration, true);
    }
    public static Toast warning(Context context, String message, int duration, boolean withIcon){
        return custom(context, message, getDrawable(context, R.drawable.ic_error_outline_white_48dp), DEFAULT_TEXT_COLOR, WARNING_COLOR, duration, withIcon, true);
    }
    // 信息类型的toast
    public static Toast info(Context context, String message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }
    public static Toast info(Context context, String message, int duration) {
        return info(context, message, duration, true);
    }
    public static Toast info(Context context, String message, int duration, boolean withIcon) {
        return custom(context, message, getDrawable(context, R.drawable.ic_info_outline_white_48dp), DEFAULT_TEXT_COLOR, INFO_COLOR, duration, withIcon, true);
    }
    // 成功类型的toast
    public static Toast success(Activity context, String message) {
        return success(context, message, Toast.LENGTH_SHORT);
    }
    public static Toast success(Activity context, String message, int duration) {
        return success(context, message, duration, true);
    }
    public static Toast success(Activity context, String message, int duration, boolean withIcon) {
        // The sound starts before the toast is built, and the toast appears only once the caller
        // shows it.
        ToolBeep.play(context, R.raw.success, false);
        return custom(context, message, getDrawable(context, R.drawable.ic_check_white_48dp), DEFAULT_TEXT_COLOR, SUCCESS_COLOR, duration, withIcon, true);
    }
    // 错误类型的toast
    public static Toast error(Activity context, String message) {
        // Errors default to LENGTH_LONG, while the other types default to LENGTH_SHORT.
        return error(context, message, Toast.LENGTH_LONG);
    }
    public static Toast error(Activity context, String message, int duration) {
        return error(context, message, duration, true);
    }
    public static Toast error(Activity activity, String message, int duration, boolean withIcon) {
        ToolBeep.play(activity, R.raw.failure, true);
        return custom(activity, message, getDrawable(activity, R.drawable.ic_clear_white_48dp), DEFAULT_TEXT_COLOR, ERROR_COLOR, duration, withIcon, true);
    }
    // 自定义Toast
    public static Toast custom(Context context, String message, Drawable icon, int textColor, int duration, boolean withIcon) {
        // The -1 background is never applied, because tinting is off and the plain frame is loaded
        // instead.
        return custom(context, message, icon, textColor, -1, duration, withIcon, false);
    }
    public static Toast custom(Context context, String message, int iconResId, int textColor, int bgColor, int duration, boolean withIcon, boolean shouldTint9PatchDrawable) {
        return custom(context, message, getDrawable(context, iconResId), textColor, bgColor, duration, withIcon, shouldTint9PatchDrawable);
    }
    public static Toast custom(Context context,
                               String message,
                               Drawable icon,
                               int textColor,
                               int bgColor,
                               int duration,
                               boolean withIcon,
                               boolean shouldTint9PatchDrawable) {
        // The toast is created lazily and then kept, so the context of later calls is used only
        // for inflation and drawables.
        if (currentToast == null) {
            currentToast = new Toast(context);
        }
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // A new layout is inflated on every call; setView below replaces whatever view the shared
        // toast had before.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        ImageView toastIcon = layout.findViewById(R.id.toast_icon);
        TextView toastTextView = layout.findViewById(R.id.toast_text);
        Drawable drawableFrame;
        // Tinting recolours the frame with bgColor; otherwise the frame drawable is used as is.
        if (shouldTint9PatchDrawable) {
            drawableFrame = tint9PatchDrawableFrame(context, bgColor);
        }
        else {
            drawableFrame = getDrawable(context, R.drawable.toast_frame);
        }
        setBackground(layout, drawableFrame);
        if (withIcon) {
            // The icon is checked only after the frame is set, so a bad call fails before the
            // toast is changed.
            if (icon == null){
                throw new IllegalArgumentException("Avoid passing 'icon' as null if 'withIcon' is set to true");
            }
            setBackground(toastIcon, icon);
        } else {
            // GONE, not INVISIBLE, so the text takes the space the icon would use.
            toastIcon.setVisibility(View.GONE);
        }
        toastTextView.setTextColor(textColor);
        toastTextView.setText(message);
        toastTextView.setTypeface(Typeface.create(TOAST_TYPEFACE, Typeface.NORMAL));
        currentToast.setView(layout);
        // The duration from the latest call wins, because the toast object is shared.
        currentToast.setDuration(duration);
        return currentToast;
    }
    public static final Drawable tint9PatchDrawableFrame(Context context, int tintColor) {
        // The cast requires R.drawable.toast_frame to be a nine-patch resource; any other drawable
        // type throws ClassCastException.
        NinePatchDrawable toastDrawable = (NinePatchDrawable) getDrawable(context, R.drawable.toast_frame);
        // With SRC_IN, the frame's opaque pixels take the tint colour and its transparent areas
        // stay transparent.
        toastDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        return toastDrawable;
    }
    @SuppressWarnings("deprecation")
    public static final void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from JELLY_BEAN, so older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(drawable);
        else
            view.setBackgroundDrawable(drawable);
    }
    @SuppressWarnings("deprecation")
    public static final Drawable getDrawable(Context context, int id) {
        // Context.getDrawable exists only from LOLLIPOP; older releases go through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getDrawable(id);
        else
            return context.getResources().getDrawable(id);
    }
    /**
     * 显示Toast
     *
     * @param context Context
     * @param message String
     * @param isLong  Boolean
     */
    public static void showToast(Context context, String message, boolean isLong) {
        if (isLong) {
            // Each call makes a new system toast, unlike the overload below, which reuses mToast.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 按指定时长显示Toast
     *
     * @param context  Context
     * @param resource int
     */
    public static void showToast(Context context, int resource, int duration) {
        // The resource id is resolved to text here, and the text overload does the reuse of
        // mToast.
        showToast(context, context.getString(resource), duration);
    }
    /**
     * 按指定时长显示Toast，复用同一个Toast
     *
     * @param context Context
     * @param text    String
     */
    public static void showToast(Context context, String text, int duration) {
        // Only the first call's context and duration are used; later calls change just the text
        // and show the same toast again.
        if (mToast == null) {
            mToast = Toast.makeText(context, text, duration);
        } else {
            mToast.setText(text);
        }
        mToast.show();
    }

    /**
     * 连续按两次返回键则退出程序
     */
    public static boolean doubleClickExit() {
        // The first press records the time and returns false; a second press within 2000 ms
        // returns true. For example, with presses at 10000 and 11500 ms the second returns true,
        // while a press at 12500 after 10000 would be a new first press. A true result leaves the
        // timestamp as it was.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            mExitTime = System.currentTimeMillis();
            return false;
        } else {
            return true;
        }
    }
}
