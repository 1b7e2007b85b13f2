/*
 * Builds bitmaps and drawables for notification and SIM icons. Each public method first turns a
 * drawable resource into a bitmap through getDrawableBitmap, which accepts only bitmap and vector
 * drawables, then draws it tinted or labelled onto a new canvas. renderCircleIcon sizes its output
 * to the platform's large notification icon and, on API 21 and later, paints a filled circle
 * behind the icon. The SIM methods pick an icon and a colour from the slot and its state, then
 * draw a centred text label with drawLabel, which works on a mutable copy.
 */
package com.dradator.datasharing.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dradator.datasharing.R;
import com.dradator.datasharing.telephony.SimInfo;

public final class SimIconRenderer {
    /**
     * Tints a drawable resource into a new bitmap.
     *
     * @return tinted bitmap
     */
    public static Bitmap tintDrawableToBitmap(Context context,
                                              @DrawableRes int drawableResId,
                                              @ColorInt int color) {
        Resources resources = context.getResources();
        Bitmap bitmap = null;
        // drawableResId can give different drawable types
        Bitmap bitmapForRes = getDrawableBitmap(context, drawableResId);
        // When the source bitmap is already recycled, nothing is drawn and null is returned.
        if (!bitmapForRes.isRecycled()) {
            Drawable drawable = new BitmapDrawable(resources, bitmapForRes);
            // The output has the source's pixel size. With SRC_IN, the tint colour fills only
            // where the source is opaque, so its alpha shape is kept.
            bitmap = Bitmap.createBitmap(bitmapForRes.getWidth(),
                    bitmapForRes.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, bitmapForRes.getWidth(), bitmapForRes.getHeight());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.draw(canvas);
            // reset color for the drawable
            drawable.setColorFilter(null);
            drawable.setCallback(null);

            // Only mutable sources are recycled. The fresh bitmap from vectorToBitmap is mutable
            // and no longer needed once drawn, while resource bitmaps decoded by the framework are
            // immutable and are left alone.
            if (bitmapForRes.isMutable()) {
                bitmapForRes.recycle();
            }
        }
        return bitmap;
    }

    public static Bitmap renderCircleIcon(Context context,
                                                   @DrawableRes int drawableResId,
                                                   @ColorInt int foregroundColor,
                                                   @ColorInt int backgroundColor) {
        Resources resources = context.getResources();
        Bitmap bitmap = null;
        // The output matches the platform's large notification icon dimensions, not the source
        // size.
        int width = context
                .getResources()
                .getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width
                );
        int height = context
                .getResources()
                .getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_height
                );
        // drawableResId can give different drawable types
        Bitmap bitmapForRes = getDrawableBitmap(context, drawableResId);
        if(!bitmapForRes.isRecycled()) {
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmapForRes);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if(AndroidHelper.isLollipopOrLater()) {
                final Paint outerCirclePaint = new Paint();
                outerCirclePaint.setAntiAlias(true);
                outerCirclePaint.setColor(backgroundColor);
                // Create a transparent canvas.
                canvas.drawARGB(0, 0, 0, 0);
                // The radius comes from width alone. For a 64 px wide icon, the circle has radius
                // 32 and is centred at (32, height/2).
                final int circleRadius = width / 2;
                // Create a round circle.
                canvas.drawCircle(width / 2 /* x coord */,
                        height / 2 /* y coord */,
                        circleRadius,
                        outerCirclePaint);
                // Select the source to src_in to hide the part outside the circle
                outerCirclePaint.setXfermode(
                        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            // Calculate scaling factor for the foreground icon
            final double iconScaleFactor = 0.7 * 2;
            // iconScaleFactor is 0.7 * 2 = 1.4, so a 48 px intrinsic icon is drawn 67 px wide
            // (67.2 truncated).
            int iconFinalWidth = (int) (drawable.getIntrinsicWidth() * iconScaleFactor);
            int iconFinalHeight = (int) (drawable.getIntrinsicHeight() * iconScaleFactor);
            // Calculate paddings to vertically and horizontally center the foreground icon.
            int iconHorizontalPadding = (width - iconFinalWidth) / 2;
            int iconVerticalPadding = (height - iconFinalHeight) / 2;
            // Set final bounds for the drawable with calculated paddings.
            drawable.setBounds(iconHorizontalPadding,
                    iconVerticalPadding,
                    iconFinalWidth + iconHorizontalPadding,
                    iconFinalHeight + iconVerticalPadding);

            // Tint the drawable with the requested color.
            drawable.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
            // The tint replaces the colour of the icon's opaque pixels, and the icon is composited
            // over the circle normally, since a colour filter does not change how it blends onto
            // the canvas.
            drawable.draw(canvas);
            // reset color for the drawable
            drawable.setColorFilter(null);
            drawable.setCallback(null);

            if(bitmapForRes.isMutable()) {
                bitmapForRes.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Gets a bitmap image for a drawable.
     */
    private static Bitmap getDrawableBitmap(Context context, @DrawableRes int drawableResId) {
        // A null result or any type other than BitmapDrawable or VectorDrawable, such as a state
        // list or shape drawable, reaches the IllegalArgumentException below.
        final Drawable drawable = ContextCompat.getDrawable(context, drawableResId);

        Bitmap bitmap = null;
        if(drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if(drawable instanceof VectorDrawable) {
            bitmap = vectorToBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable drawable) {
        // Renders at the vector's intrinsic size in pixels into a new mutable bitmap that belongs
        // to the caller.
        final Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getSimIcon(Context context, int slotIdx) {
        // Shortcut that draws the slot label and checks the SIM state.
        return getSimCardIcon(context,
                slotIdx,
                false,
                false);
    }

    /**
     * Creates an icon for a SIM card including an index.
     *
     * @param slotIdx of the SIM card, 0 - default SIM card
     * @param drawOnlyIcon if true, no label is drawn on the icon
     * @param ignoreSIMState if true, the icon is drawn as ready regardless of the SIM state
     */
    public static Drawable getSimCardIcon(Context context, int slotIdx,
            boolean drawOnlyIcon, boolean ignoreSIMState) {
        // The label is empty when only the icon is wanted, "*" for slot 0, and otherwise the slot
        // number, so slot 2 shows "2".
        final String labelStr;
        if(drawOnlyIcon) {
            labelStr = "";
        } else if (slotIdx == 0) {
            labelStr = "*";
        } else {
            labelStr = String.valueOf(slotIdx);
        }
        // Slot 0 and negative slots count as ready without asking SimInfo. Because ||
        // short-circuits, SimInfo is consulted only for positive slots when ignoreSIMState is
        // false.
        boolean isSimReady = ignoreSIMState ||
                slotIdx <= 0 ||
                SimInfo.getInstance().isSimReady(slotIdx);
        final int simIcon;
        if(isSimReady) {
            simIcon = R.drawable.ic_sim_card;
        } else {
            simIcon = R.drawable.ic_sim_card_empty;
        }
        final int simColor;
        if(isSimReady) {
            simColor = ContextCompat.getColor(context, R.color.sim_card_ready);
        } else {
            simColor = ContextCompat.getColor(context, R.color.sim_card_not_ready);
        }
        Bitmap simBitmap = getDrawableBitmap(context, simIcon);
        // drawLabel draws on a copy, so the bitmap from getDrawableBitmap is not drawn on.
        simBitmap = drawLabel(context, simBitmap, labelStr, simColor);
        Drawable simIconDrawable =
                new BitmapDrawable(context.getResources(), simBitmap);
        return simIconDrawable;
    }

    /**
     * Creates an icon for a SIM slot.
     *
     * @param slotIdx of the SIM card, 0 - default SIM card
     */
    public static Drawable getSimSlotIcon(Context context, int slotIdx) {
        // Always uses the empty SIM icon, and the stats tint colour for both the icon and the
        // label text.
        final int simColor = ContextCompat.getColor(context, R.color.stats_tint);
        final int simIcon = R.drawable.ic_sim_card_empty;
        Bitmap simBitmap = getDrawableBitmap(context, simIcon);
        simBitmap = drawLabel(context,
                simBitmap,
                String.valueOf(slotIdx),
                simColor);
        Drawable simIconDrawable = new BitmapDrawable(context.getResources(), simBitmap);
        // setTint on the wrapper recolours every opaque pixel, including the label and its white
        // shadow, so the result is one flat colour.
        DrawableCompat.setTint(simIconDrawable, simColor);
        return simIconDrawable;
    }

    private static Bitmap drawLabel(Context context,
                                   Bitmap bitmap,
                                   String simNumberLabel,
                                   @ColorInt int textColor) {
        // density converts dp to px: on a density 2.0 screen the text is 24 px and the combined
        // side margin is 28 px.
        float scale = context.getResources().getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(textColor);
        // text size in pixels
        textPaint.setTextSize((int) (12 * scale));
        // text shadow
        textPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text to the Canvas center
        final int w = canvas.getWidth() - (int) (14 * scale);
        final StaticLayout layout = new StaticLayout(
                simNumberLabel,
                textPaint,
                w,
                Layout.Alignment.ALIGN_CENTER,
                1.0f,
                0.0f,
                false);
        final int h = layout.getHeight();

        // Integer division happens before the float conversion, so an odd difference loses half a
        // pixel. For 96 and 68, x = 14. For a 96 px tall bitmap and a 32 px layout, y = 32.
        final float x = (bitmap.getWidth() - w) / 2;
        final float y = (bitmap.getHeight() - h) / 2;

        canvas.save();
        // StaticLayout draws from the canvas origin, so translating to (x, y) places the centred
        // block; restore undoes the translation.
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();

        return bitmap;
    }
}
