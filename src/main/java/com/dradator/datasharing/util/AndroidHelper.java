/*
 * Static helpers shared across the app: API-level checks, colour mixing, day-based date
 * arithmetic, Joda-Time duration and date formatting that uses localized resource strings, and
 * intents that open email, sharing and tethering settings. To email the log, readLogcat captures
 * the device log, the text is trimmed, and a chooser intent is built the same way sendEmail builds
 * one. copyFile and writeTextFile log any IOException and return false rather than throwing. The
 * multi-user checks reach hidden platform methods through reflection and fall back to false on any
 * exception.
 */
package com.dradator.datasharing.util;

import android.animation.ArgbEvaluator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.dradator.datasharing.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormatterBuilder;

public final class AndroidHelper {

    /**
     * Checks for JellyBean MR1 (4.2) or later
     */
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Checks if the current build is KitKat or later
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Checks if the current build is min 21 (Lollipop) or later.
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Checks if the current build is min 23 (Marshmallow) or later.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // animation

    private static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    /**
     * Mixes each RGB channel linearly: a ratio of 0 gives color1 and 1 gives color2. For red
     * values 200 and 100 at ratio 0.25, the result is 100*0.25 + 200*0.75 = 175. Each channel is
     * truncated to an int and passed to Color.rgb, so alpha is always 255 whatever the inputs
     * carry.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1.0f - ratio;
        final float r = (Color.red(color2) * ratio) + (Color.red(color1) * inverseRatio);
        final float g = (Color.green(color2) * ratio) + (Color.green(color1) * inverseRatio);
        final float b = (Color.blue(color2) * ratio) + (Color.blue(color1) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public static int interpolateArgb(float fraction, int argbFrom, int argbTo) {
        // Delegates to the shared ArgbEvaluator, which also interpolates alpha, unlike
        // blendColors. evaluate returns Object, so the value is cast to Integer and unboxed.
        return (Integer) argbEvaluator.evaluate(fraction, argbFrom, argbTo);
    }

    public static Date getDateDaysFromNow(int numberOfDays) {
        // Returns local midnight numberOfDays from today. 0 gives the start of today, and a
        // negative count goes back.
        final Date date = new Date();
        // Move to a day start
        return shiftDateByDays(date, numberOfDays);
    }

    /**
     * Truncates to the start of the day in the default time zone, then adds calendar days.
     * days may be negative: -1 gives the day before. add() rolls across month and year ends, so
     * 31 Dec plus 1 gives 1 Jan of the next year.
     */
    private static Date shiftDateByDays(final Date instant, final int days) {
        final GregorianCalendar dayStart = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        dayStart.setTime(instant);
        // All four time fields are cleared, not only the hour, so two calls made on the same day
        // return equal Dates.
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        // Shift
        dayStart.add(Calendar.DAY_OF_YEAR, days);
        return dayStart.getTime();
    }

    // Durations

    public static String formatDurationFull(Context context, long duration) {
        // Duration.toPeriod fills only hours, minutes, seconds and millis and never days. So
        // 90,061,000 ms prints as 25 hours, 1 minute and 1 second rather than as one day.
        final Duration durationValue = new Duration(duration);
        // Each unit is followed by its resource suffix, and millis are never printed. By the
        // builder's default, a zero field is skipped unless every field is zero, in which case
        // only the last field, seconds, prints as 0. A separator appears only between two printed
        // fields.
        return (new PeriodFormatterBuilder()).appendHours()
                .appendSuffix(context.getString(R.string.hours)).appendSeparator(" ")
                .appendMinutes()
                .appendSuffix(context.getString(R.string.minutes)).appendSeparator(" ")
                .appendSeconds()
                .appendSuffix(context.getString(R.string.seconds))
                .toFormatter()
                .print(durationValue.toPeriod());
    }

    /**
     * Returns a duration with hours and minutes.
     *
     * @param context  is used to get the string values of the time units.
     * @param duration is the duration in millis.
     * @return a nicely formatted string
     */
    public static String formatDurationShort(Context context, long duration) {
        final Duration durationValue = new Duration(duration);

        // Only hours and minutes are appended, so seconds are dropped: 5,430,000 ms prints 1 and
        // 30 with their suffixes. printZeroAlways applies to fields appended after it, so minutes
        // print even at zero (3,600,000 ms still shows 0 minutes), while a zero hour count is left
        // out.
        return (new PeriodFormatterBuilder())
                .appendHours()
                .appendSuffix(context.getString(R.string.hours)).appendSeparator(" ").printZeroAlways()
                .appendMinutes()
                .appendSuffix(context.getString(R.string.minutes)).printZeroAlways()
                .toFormatter()
                .print(durationValue.toPeriod());
    }

    /**
     * Returns a duration, using hour(s) and minute(s) with words
     * <i>hour, hours</i> and so on.
     *
     * @param context  is used to get the string values of the time units.
     * @param duration is the duration in millis.
     * @return a nicely formatted string
     */
    public static String formatDurationWords(Context context, long duration) {
        final Duration durationValue = new Duration(duration);

        // An appendSuffix given two strings uses the first for a value of exactly 1 and the second
        // otherwise. So 3,660,000 ms reads as 1 with the singular hour word, then 1 with the
        // singular minute word. Seconds are not printed.
        return (new PeriodFormatterBuilder())
                .appendHours()
                .appendSuffix(" " + context.getString(R.string.hour_long),
                        " " + context.getString(R.string.hours_long))
                        .appendSeparator(" ")
                .appendMinutes()
                .appendSuffix(" " + context.getString(R.string.minute_long),
                        " " + context.getString(R.string.minutes_long))
                .toFormatter()
                .print(durationValue.toPeriod());

    }

    // datetime format

    /**
     * Formats a date with the locale configured in the resources.
     *
     * @param context is a Context used to get the locale, which is used for formatting
     * @param date    a date to be formatted
     * @return a string presenting the selected date.
     */
    public static String formatLocalizedDate(Context context, long date) {
        final Locale locale = getConfiguredLocale(context);
        // date is epoch millis, printed in the default time zone using the short date and time
        // style of the configured locale.
        return DateTimeFormat.shortDateTime().withLocale(locale).print(date);
    }

    public static Locale getConfiguredLocale(Context context) {
        String localeRes = context.getString(R.string.locale);
        // The locale resource must hold a language and a country joined by an underscore: en_US
        // gives Locale("en", "US"). With no underscore, splitLocale[1] throws
        // ArrayIndexOutOfBoundsException, and any third part is ignored.
        String[] splitLocale = localeRes.split("_");
        Locale locale = new Locale(splitLocale[0], splitLocale[1]);

        return locale;
    }

    // send log by email

    /**
     * Gets the application version name.
     *
     * @param context is a Context used to get the package info.
     * @return the version name of the application.
     */
    public static String getAppVersionName(Context context) {
        // Stays null when the package lookup fails, so callers may receive null.
        String appVersionName = null;

        try {
            appVersionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return appVersionName;
    }

    public static Drawable getTintedDrawable(Context context, @DrawableRes int resId, @ColorInt int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // SRC_IN keeps the drawable's alpha shape and replaces every visible pixel's colour with
        // color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }


    // TODO move to another class!!!

    // Time zone adjust

    public static Date getTimezoneAdjustedNow() {
        // Takes now in the default zone, moves it to that day's start, then goes back 720 days,
        // giving a midnight-aligned Date 720 days earlier.
        return DateTime.now().withTimeAtStartOfDay().plusDays(-720).toDate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void sendLogcatByEmail (Context activityContext) {
        // Null only when running logcat or reading its output failed; in that case no intent is
        // built.
        String logMessage = readLogcat();
        if(logMessage != null) {
            // Amount of characters for Email limit
            int bytesLimit = 100000;
            // Keeps only the last 100,000 chars, which are the newest entries because logcat
            // prints oldest first. A 120,000-char log loses its first 20,000. The limit counts
            // chars; the intent carries two bytes for each, well under the binder transaction limit.
            if(logMessage.length() > bytesLimit) {
                logMessage = logMessage.substring(logMessage.length() - bytesLimit);
            }
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto:"
                    + activityContext.getString(R.string.def_email_account)));
            // On API 21 and later, NEW_DOCUMENT opens the mail app as its own recents entry. Older
            // releases use the pre-21 flag that drops the mail activity when the task is reset.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
            // The subject joins a fixed app title with the version name from getAppVersionName.
            emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "Data Sharing v" + AndroidHelper.getAppVersionName(activityContext));
            emailIntent.putExtra(Intent.EXTRA_TEXT, logMessage);

            try {
                // When no handler exists, the failure is only logged and the method returns
                // normally.
                activityContext.startActivity(
                        Intent.createChooser(emailIntent,
                                activityContext.getString(R.string.menu_contact_us_title)));
            } catch (ActivityNotFoundException e) {
                Log.e("AndroidHelper", "No mail application registered", e);
            }
        }
    }

    private static String readLogcat() {
        String logOut = null;

        BufferedReader bufReader = null;
        try {
            // -d makes logcat dump the current buffer and exit instead of streaming, so readLine
            // reaches end of stream. -v time prefixes each line with its date and time.
            Process proc = Runtime.getRuntime().exec("logcat -v time -d");
            bufReader =
                    new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            StringBuilder buffer = new StringBuilder();
            while((line = bufReader.readLine()) != null)  {
                // readLine strips line terminators, so a newline is added back after each line.
                buffer.append(line).append("\n");
            }
            // Assigned only after the whole output has been read, so a read failure partway
            // through returns null, not a partial log.
            logOut = buffer.toString();
        } catch(IOException e) {

        } finally {
            if(bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {}
            }
        }
        return logOut;
    }

    /**
     * Launches email application with a designated message.
     * @param subject is a message subject
     */
    public static void sendEmail(Context activityContext, String subject) {
        // Same chooser flow as sendLogcatByEmail, but with only a subject and no body text.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"
                + activityContext.getString(R.string.def_email_account)));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        try {
            activityContext.startActivity(
                    Intent.createChooser(emailIntent,
                            activityContext.getString(R.string.menu_contact_us_title)));
        }
        catch (ActivityNotFoundException e) {
            Log.e("AndroidHelper", "No mail application registered", e);
        }
    }

    // Tethering

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean openTetheringSettings(Context context) {
        boolean success = false;

        Intent tetherSettings = new Intent();
        // The intent names the system Settings tethering screen by package and class. If that
        // screen is absent, startActivity throws ActivityNotFoundException; if it is not exported,
        // it throws SecurityException. Both end in a false return.
        tetherSettings.setComponent(
                new ComponentName("com.android.settings",
                        "com.android.settings.TetherSettings"));
        // Need this flag to create a separate task instance
        if(isLollipopOrLater() && context instanceof Activity) {
            tetherSettings.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            tetherSettings.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        try {
            context.startActivity(tetherSettings);
            success = true;
        } catch (ActivityNotFoundException e) {
            Log.e("AndroidHelper", "Tethering system settings not found", e);
        } catch (SecurityException e) {
            Log.e("AndroidHelper", "Tethering system settings activity is not exported", e);
        }

        // True only when startActivity returned without throwing.
        return success;
    }

    // File handling

    public static boolean copyFile(File sourceFile, File destFile) {
        // Both channels start null, so finally closes only what was opened. If opening the
        // destination fails, the already open source channel is still closed.
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        boolean result = true;

        try
        {
            srcChannel = new FileInputStream(sourceFile).getChannel();
            // FileOutputStream creates or truncates destFile, so an existing file is overwritten.
            dstChannel = new FileOutputStream(destFile).getChannel();

            // Copies from position 0 for the source size at this moment; bytes appended to the
            // source later are not included.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

            srcChannel.close();
            dstChannel.close();
        }
        catch (IOException e)
        {
            Log.e("AndroidHelper", "Failed to copy file " +
                sourceFile.getAbsolutePath() +
                " to " + destFile.getAbsolutePath());
            // Any IOException, including a missing source file (FileNotFoundException), yields
            // false after both paths are logged.
            result = false;
        }
        finally
        {
            if(srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) { /* Nothing happened */ }
            }
            if(dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException e) { /* Nothing happened */ }
            }
        }

        return result;
    }

    public static boolean writeTextFile(File file, String message, boolean unicode) {
        OutputStream stream = null;

        boolean result = true;

        try {
            // append=false truncates the file before writing, so the file ends up holding only
            // message.
            stream = new BufferedOutputStream(new FileOutputStream(file, false));
            final byte[] bytes;
            final String charsetName;
            // Java's UTF-16 encoder writes a big-endian byte-order mark first, so "ab" becomes 6
            // bytes; UTF-8 writes no mark and gives 2.
            if(unicode) {
                charsetName = "UTF-16";
            } else {
                charsetName = "UTF-8";
            }
            bytes = message.getBytes(charsetName);

            stream.write(bytes);
        } catch (IOException e) {
            Log.e("AndroidHelper", "Failed to write to disk " + file.getAbsolutePath());
            result = false;
        } finally {
            // Closing the buffered stream also flushes its buffer into the file.
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) { /* Nothing happened */ }
            }
        }

        return result;
    }

    // Ringtone

    public static Uri getRingtoneUri(Context context, String uriString) {
        Uri uri = null;
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // In silent ringer mode the caller's choice is replaced with "0", so silence is returned
        // whatever was asked.
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            uriString = "0";
        }
        // TODO improve the code to support any selected sound
        switch (uriString) {
            case "0":
                // Set silence
                uri = Uri.EMPTY;
                break;
            case "1":
                uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                break;
            default:
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/" +
                        context.getResources().getIdentifier(uriString, "raw", context.getPackageName()));
                break;
        }
        return uri;
    }

    // Share link

    public static void shareFile(Context activityContext, String title,
                                 String subject, Uri uri, String mime) {
        // ACTION_SEND carries the content URI in EXTRA_STREAM, and mime decides which targets are
        // offered.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mime);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        // Unlike the email helpers, a failing startActivity is not caught here and propagates to
        // the caller.
        activityContext.startActivity(Intent.createChooser(shareIntent, title));
    }

    // Names for OS

    public static String sanitizeFileName(String fileName) {
        // replaceAll takes regular expressions, but space, slash and colon are not special in
        // them, so each is replaced literally: "a b/c:d" gives "a_b_c_d". All other characters
        // pass through.
        return fileName.replaceAll(" ", "_")
                .replaceAll("/", "_")
                .replaceAll(":", "_");
    }

    // Sharing

    public static Uri getFileUri(Context context, File file) {
        // The authority must match the FileProvider declared for this app, and the file must lie
        // under a path that provider exposes; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context,
                "com.dradator.datasharing.content",
                file);
    }

    /*
     * Gets the device name without repeating the manufacturer
     */
    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        String name;

        // Avoids repeating the maker: manufacturer "X" with model "X 100" yields "X 100", and
        // model "100" yields "X 100" too. The prefix check is case-sensitive.
        if(model.startsWith(manufacturer)) {
            name = model;
        } else {
            name = manufacturer + " " + model;
        }

        return name;
    }

    // User switching

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isMultiUserSupported() {
        boolean result = false;
        if(isJellyBeanMr1OrLater()) {
            try {
                Class<?> manager = UserManager.class;
                // supportsMultipleUsers is looked up by reflection and invoked with a null
                // receiver, as a static method. Any failure, such as the method being absent or
                // inaccessible, leaves the result false.
                Method method = manager.getMethod("supportsMultipleUsers");
                result = (Boolean) method.invoke(null);

            } catch (Exception e) {}
        }
        return result;
    }

    private static boolean isPrimaryUser() {
        boolean result = false;
        if(isJellyBeanMr1OrLater()) {
            try {
                Class<?> manager = UserHandle.class;
                Method method = manager.getMethod("myUserId");
                // myUserId is invoked the same way. Any id other than 0 means the app is running
                // as another user.
                int id = (Integer) method.invoke(null);
                result = (id == /* UserHandle.USER_OWNER */ 0);

            } catch (Exception e) {}
        }
        return result;
    }

    public static boolean isSecondaryUser() {
        // If isPrimaryUser's reflection fails, it returns false, which counts here as a secondary
        // user whenever multi-user support was reported.
        return isMultiUserSupported() && !isPrimaryUser();
    }
}
