/*
 * Static helpers for an Android app. They post a camera-and-location notice, pick cameras from
 * per-camera quality and background settings, do file, raw-resource and HTTP GET I/O, check
 * battery, network and screen state, format dose rates and doses with their units and colors, and
 * build an encrypted upload envelope. The class holds no mutable state: its fields are constants
 * and values read from AppConfig. packagePayload returns name/value pairs in the form
 * getPostDataString joins into a form body. The doseRateText methods build one string from
 * doseRateTextValue and doseRateTextUnits, which must use the same thresholds so that the number
 * and the unit agree.
 */
package com.alteno.gammapix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;

import com.alteno.AppConfig;
import com.alteno.doseintegrator.DoseIntegrator;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.JsonUpdater;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Utilities {
    /**
     * Used both to create the channel and to build the notification, so the notification is posted
     * to the channel that was just registered.
     */
    private static final String CHANNEL_ID = "notification_channel";
    /**
     * The id is fixed, so each post replaces the earlier notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Log tag for the ENABLE_DEBUG-gated logging helpers below, read once when the class loads.
     */
    private static final String DEBUG_NAME = AppConfig.get().DEBUG_NAME;
    /**
     * Millisecond timestamp pattern with an X offset, which prints "Z" for UTC. getIsoTimeString
     * formats with it and getUnixTime parses with it, so input to getUnixTime must follow this
     * exact pattern or that method returns -1. DateTimeFormatter is immutable, so it can be shared
     * as a static, unlike SimpleDateFormat.
     */
    private static final DateTimeFormatter IsoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    private static final String[] TEST_GROUPS = { "control", "not when screen is on" };

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private Utilities() {
    }

    /**
     * Picks the display name from APP_VARIANT, registers the channel, and then posts one
     * auto-cancelling notice that the camera and location are in use.
     */
    public static void showLocationCameraUsageNotification(Context context) {
        String APP_NAME = "GammaPix";
        if (Objects.equals(AppConfig.get().APP_VARIANT, "com.AlteNo.GammaPixRadon")) {
            APP_NAME = "GP Radon Research";
        }

        // Create the notification channel
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Foreground service notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel for foreground service notifications");
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // A channel must exist before a notification can appear on it on API 26 and later.
        // Creating a channel whose id already exists does not duplicate it, so repeated calls keep
        // a single channel.
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(APP_NAME + " Alert")
                .setContentText(APP_NAME + " is currently using your camera and location to perform a reading.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Without the runtime grant, the notification is skipped, with no error and no fallback.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Writes one CSV line: pid, thread name, tid, priority, caller class, caller method and
     * nanoTime. In a new exception's stack trace, frame 0 is LogThreading itself, so frame 1 is
     * the method that called it.
     */
    @SuppressLint("DefaultLocale")
    public static void LogThreading() {
        if (AppConfig.get().ENABLE_DEBUG) {

            int threadId = Process.myTid();
            int processId = Process.myPid();
            int priority = Process.getThreadPriority(Process.myTid());
            StringBuilder sb = new StringBuilder();
            sb.append(processId).append(",")
                    .append(Thread.currentThread().getName()).append(",")
                    .append(threadId).append(",")
                    .append(priority).append(",")
                    .append(new Exception().getStackTrace()[1].getClassName()).append(",")
                    .append(new Exception().getStackTrace()[1].getMethodName()).append(",")
                    .append(System.nanoTime());
            Log.d("GammaPixThreading", sb.toString());
        }
    }

    /**
     * Returns 0 when the camera service throws CameraAccessException. The loops over camera
     * indices below then run zero times.
     */
    public static int getNumberOfCameras(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            return manager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Takes camera indices as 0 to n-1 and checks each in Settings. It returns true when there are
     * no cameras, because the loop never runs.
     */
    public static boolean allCamsHaveBackground(Context context) {
        int numCams = getNumberOfCameras(context);
        for (int i = 0; i < numCams; i++) {
            if (!Settings.hasBackground(context, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the highest Settings quality and collects every index that ties with it, then returns
     * one of them at random. Example: qualities [3, 5, 5] give the list [1, 2], and the method
     * returns "1" or "2". The stored "pref_best_camera" value, default "0", is used only when no
     * camera is counted.
     */
    public static String getBestCamera(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int numCams = getNumberOfCameras(context);
        List<Integer> bestCameras = new ArrayList<>();
        int maxQuality = Integer.MIN_VALUE;

        for (int i = 0; i < numCams; i++) {
            int quality = Settings.getCameraQuality(context, i);

            if (quality > maxQuality) {
                maxQuality = quality;
                bestCameras.clear();
                bestCameras.add(i);
            } else if (quality == maxQuality) {
                bestCameras.add(i);
            }
        }

        if (!bestCameras.isEmpty()) {
            Random random = new Random();
            int randomIndex = random.nextInt(bestCameras.size());
            return String.valueOf(bestCameras.get(randomIndex));
        } else {
            return prefs.getString("pref_best_camera", "0");
        }
    }

    /**
     * Scans from index 0 and returns the first camera with no stored background. It returns -1
     * exactly when allCamsHaveBackground returns true, including when there are no cameras.
     */
    public static int getNextCamToInitialize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int numCams = getNumberOfCameras(context);
        for (int i = 0; i < numCams; i++) {
            if (!Settings.hasBackground(context, i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Ends with a slash so callers can append file names directly.
     */
    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + AppConfig.get().PACKAGE_NAME + "/";
    }

    /**
     * Creates a new SimpleDateFormat on each call because instances are not thread-safe. Z prints
     * a numeric offset such as +0000 for the device's time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimestamp(long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        String stime = sdf.format(new Date(timeMillis));
        return stime;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimestampNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        String stime = sdf.format(new Date());
        return stime;
    }

    public static void deleteInternalFile(Context context, String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * MODE_PRIVATE replaces any existing contents. Any exception is reported and turns the result
     * into false.
     */
    public static boolean writeInternalFile(Context context, String fileName, String string) {
        try {
            try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fos.write(string.getBytes());
            }
            return true;
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }
        return false;
    }

    public static void LogException(String msg, Exception e) {
        if (AppConfig.get().ENABLE_DEBUG) {
            Log.e(DEBUG_NAME, "Exception: "+msg, e);
        }
    }

    /**
     * readLine strips "\n", "\r" or "\r\n", and each line is re-terminated with '\n'. The result
     * therefore ends with a newline unless the file is empty, which gives "". On an IOException
     * the method returns null, so callers must check for null.
     */
    public static String readTextFile(File logFile) {
        String myData = "";
        try (FileReader fr = new FileReader(logFile)) {
            BufferedReader bufferedReader = new BufferedReader(fr);
            StringBuilder stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();
            while (line != null) {
                stringBuilder.append(line).append('\n');
                line = bufferedReader.readLine();
            }
            myData = stringBuilder.toString();
        } catch (IOException e) {
            AutomaticErrorReporting.reportError(e);
            return null;
        }
        return myData;
    }

    /**
     * FileWriter is opened without append, so the file is overwritten. The result is true only if
     * append and flush both succeed. A failure on close is reported but does not change the
     * result.
     */
    public static boolean writeTextFile(File logFile, String record) {
        FileWriter fileWriter = null;
        boolean retval = false;
        try {
            fileWriter = new FileWriter(logFile);
            fileWriter.append(record);
            fileWriter.flush();
            retval = true;
        } catch (IOException e) {
            retval = false;
            AutomaticErrorReporting.reportError(e);
        }
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch(IOException e) {
                AutomaticErrorReporting.reportError(e);
            }
        }
        return retval;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a dialog with the app icon and a single "Ok" button that only dismisses it. Like any
     * dialog, it must be shown from the UI thread.
     */
    public static void showAlert(Context mContext, String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set message, title and icon
        alertDialogBuilder.setMessage(message).setTitle(title).setIcon(R.drawable.icon);
        alertDialogBuilder
                .setPositiveButton("Ok",
                        (dialog, id) -> dialog.dismiss());
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Each extra is logged as [key=value] through Log, so nothing appears unless ENABLE_DEBUG is
     * set. A null intent or an intent with no extras logs a marker instead.
     */
    public static void dumpIntentExtras(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet())
                    Log("[" + key + "=" + bundle.get(key) + "]");
            }
            else {
                Log("[null bundle]");
            }
        }
        else {
            Log("[null intent]");
        }
    }

    public static void Log(String msg) {
        if (AppConfig.get().ENABLE_DEBUG) {
            Log.d(DEBUG_NAME, msg);
        }
    }

    /**
     * Reads one byte at a time and casts each byte to a char. A multi-byte UTF-8 character
     * therefore becomes several chars, unlike in readResRawTextFileUtf8. IOExceptions propagate to
     * the caller.
     */
    public static String readResRawTextFile(Context ctx, int resId) throws IOException {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        StringBuilder contents = new StringBuilder();
        while (true) {
            int b = inputStream.read();
            if (b < 0) {
                break;
            }
            contents.append((char) b);
        }
        inputStream.close();

        return contents.toString();
    }

    /**
     * Sizes the buffer from available(), does a single read, and decodes with the platform default
     * charset. It returns null when that read yields nothing or when any exception occurs.
     */
    public static String readResRawTextFileUtf8(Context ctx, int resId)
    {
        try (InputStream inputStream = ctx.getResources().openRawResource(resId)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            if (inputStream.read(buffer) > 0) {
                return new String(buffer);
            }
        }
        catch (Exception e) {
            LogException("readResRawTextFileUtf8", e);
        }

        return null;
    }

    /**
     * Both connect and read wait at most 15 seconds. getResponseCode sends the request, so the
     * code is logged before the body is read. Exceptions, including the one getInputStream throws
     * for an error status, propagate to the caller.
     */
    public static String getRemoteFile(String url) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
        urlConnection.setReadTimeout(15000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("GET");

        Log("HTTP response code: "+urlConnection.getResponseCode());

        try {
            InputStream in = urlConnection.getInputStream();
            if (in == null)
                return null;

            StringBuilder sb = new StringBuilder();
            byte [] data = new byte[32768];

            // Reads in 32 KiB chunks until read returns -1. Each byte is cast to a char, so the
            // body is kept byte for byte rather than decoded as UTF-8.
            while (true) {
                int len = in.read(data);
                if (len <= 0) {
                    break;
                }

                for (int i=0; i<len; i++) {
                    sb.append((char) data[i]);
                }
            }

            in.close();
            return sb.toString();
        }
        finally {
            // Runs on both return and exception, so the connection is always released.
            urlConnection.disconnect();

            Log("urlConnection.disconnect()");
        }
    }

    /**
     * App-private files directory with a trailing slash, ready for a file name to be appended.
     */
    public static String getLicensePath(Context ctx)
    {
        return ctx.getFilesDir().getAbsolutePath()+"/";
    }

    /**
     * The current local time with its offset, in the same pattern getUnixTime parses.
     */
    public static String getIsoTimeString() {
        return JsonUpdater.formatODT(OffsetDateTime.now(), IsoFormatter);
    }

    /**
     * Expects a luma plane of width*height bytes, followed by interleaved chroma pairs (first byte
     * used as u, second as v), one pair per 2x2 pixel block. Width and height must be even, and
     * data must hold at least width*height*3/2 bytes.
     */
    public static Bitmap bytesToBitmap(byte[] data, int width, int height) {
        int[] colors = new int[width * height];
        // Convert byte array to RGB pixel values
        int y,u,v;
        int yIndex = 0;
        int uvIndex = width * height;
        // Each iteration fills one 2x2 block: pixel i, its right neighbour, and the two pixels one
        // row below at i+width. All four share one chroma pair.
        for (int i = 0; i < colors.length; i += 2) {
            // Get Y, U, and V values
            y = data[i] & 0xff;
            int y1 = data[i+1] & 0xff;
            int y2 = data[i+width] & 0xff;
            int y3 = data[i+width+1] & 0xff;
            u = (data[uvIndex++] & 0xff) - 128;
            v = (data[uvIndex++] & 0xff) - 128;

            // Convert to RGB
            colors[i] = convertYUVtoRGB(y, u, v);
            colors[i+1] = convertYUVtoRGB(y1, u, v);
            colors[i+width] = convertYUVtoRGB(y2, u, v);
            colors[i+width+1] = convertYUVtoRGB(y3, u, v);

            // After the block at column width-2, the next row has already been filled as the lower
            // half of those blocks, so it is skipped. Example with width 4: i=0, then i=2 gives
            // (2+2)%4==0, so i becomes 6 and the loop step makes it 8, the start of row 2. The
            // i!=0 test only matters when width is 2.
            if (i!=0 && (i+2)%width==0) {
                i+=width;
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Applies BT.601 conversion factors to u and v centred on zero, then clamps each channel to
     * 0..255 so that it fits in 8 bits before packing.
     */
    private static int convertYUVtoRGB(int y, int u, int v) {
        int r,g,b;

        r = y + (int) (1.402f*v);
        g = y - (int) (0.344f * u + 0.714f * v);
        b = y + (int) (1.772f*u);

        if (r > 255) {
            r = 255;
        }
        else if (r < 0) {
            r = 0;
        }
        if (g > 255) {
            g = 255;
        }
        else if (g < 0) {
            g = 0;
        }
        if (b > 255) {
            b = 255;
        }
        else if (b < 0) {
            b = 0;
        }

        // Packs an opaque alpha with b in bits 16 to 23, g in bits 8 to 15 and r in bits 0 to 7.
        return 0xff000000 | (b<<16) | (g<<8) | r;
    }

    /**
     * Checks connectivity only when isBatteryGood passes. It returns false when there is no
     * ConnectivityManager or no active network.
     */
    public static boolean shouldUseNetwork(Context context) {
        boolean batteryOk = isBatteryGood(context);
        boolean connected = false;

        if (batteryOk) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                connected = true;
            }
        }

        return connected;
    }

    /**
     * registerReceiver with a null receiver returns the current sticky battery intent without
     * registering anything. A full battery passes. While charging, the level must be above 10%;
     * otherwise it must be above 30%. Example: level 25 of scale 100 passes while charging but
     * fails on battery. With no sticky intent the result is false.
     */
    public static boolean isBatteryGood(Context context) {
        boolean batteryOk = false;
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryPercentage = 0;

        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryOk = true;
            }
            else {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer division truncates: level 199 of scale 200 gives 99.
                batteryPercentage = level * 100 / scale;

                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (batteryPercentage > 10) {
                        batteryOk = true;
                    }
                }
                else if (batteryPercentage > 30) {
                    batteryOk = true;
                }
            }
        }

        Log("GammaPixService: isBatteryGood returns:  " + (batteryOk ? "TRUE":"FALSE") + " with percentage: " + batteryPercentage);
        return batteryOk;
    }

    /**
     * A full battery counts as charging here, whether or not it is plugged in.
     */
    public static boolean isDeviceCharging(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isCharging = false;

        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        return isCharging;
    }

    /**
     * Divides in float and then truncates: level 57 of scale 100 gives 57. It returns -1 when
     * there is no sticky intent or either extra is missing.
     */
    public static int getBatteryPercentage(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1, scale = -1;

        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        if (level != -1 && scale != -1) {
            return (int) ((float) level / (float) scale * 100);
        } else {
            return -1;
        }
    }

    /**
     * True only from 02:00 to 02:59 local time, because 2 is the only integer above 1 and below 3.
     * The hour is logged on every call.
     */
    public static boolean isLateNightTime()
    {
        GregorianCalendar cal = new GregorianCalendar();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        LogDetailed("Utilities", "isLateNightTime", "Hour of day: " + hour);

        return hour > 1 && hour < 3;
    }

    /**
     * Log line format is Class::method>  message, gated by ENABLE_DEBUG.
     */
    public static void LogDetailed(String className, String functionName, String message) {
        if (AppConfig.get().ENABLE_DEBUG) {
            Log.d(DEBUG_NAME, className + "::" + functionName + ">  " + message);
        }
    }

    /**
     * Stricter than isBatteryGood: the battery must be full, or charging and above 50%. A
     * discharging battery never passes at any level; for example, 80% unplugged gives false.
     */
    public static boolean isBatteryReallyGood(Context context) {
        boolean batteryOk = false;
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryPercentage = 0;

        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                batteryOk = true;
            }
            else {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryPercentage = level * 100 / scale;

                if (batteryPercentage > 50) {
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        batteryOk = true;
                    }
                }
            }
        }

        Log("GammaPixService: isBatteryReallyGood returns:  " + (batteryOk ? "TRUE":"FALSE") + " with percentage: " + batteryPercentage);
        return batteryOk;
    }

    /**
     * Rads mode: a nonzero value below 1000 mrad is shown in mrad, and zero or 1000 and above in
     * rad. Sievert mode: 1000 and above in Sv, 0.2 and above or exactly 0 in mSv, and anything
     * else, including negatives, in µSv. "#.###" keeps at most three decimals and drops trailing
     * zeros, so 0.5 prints as "0.5".
     */
    public static String doseRateTextValue(Context context, float msvHr, RadiationUnit units) {
        float ret = 0;
        double rads = 0, msv = msvHr;

        if (units == RadiationUnit.RADS) {
            rads = DoseRateUnit.MILLISIEVERTS.toMilliRads(msvHr);
            if (rads < 1000.0 && rads != 0) {
                ret = DoseRateUnit.MILLISIEVERTS.toMilliRads(msvHr);
            }
            else {
                ret = DoseRateUnit.MILLISIEVERTS.toRads(msvHr);
            }
        }
        else {
            if (msv >= 1000) {
                ret = DoseRateUnit.MILLISIEVERTS.toSieverts(msvHr);
            }
            else if(msv >= .2 || msv == 0){
                ret = msvHr;
            }
            else {
                ret = DoseRateUnit.MILLISIEVERTS.toMicroSieverts(msvHr);
            }
        }

        return new DecimalFormat("#.###").format(ret);
    }

    /**
     * Chooses labels with exactly the branches used in doseRateTextValue. Example: 0.05 in sievert
     * mode gives the µSv label. 0 gives mSv in sievert mode but rad in rads mode.
     */
    public static String doseRateTextUnits(Context context, float msvHr, RadiationUnit units) {
        String ret = "";

        double rads = 0, msv = msvHr;
        if (units == RadiationUnit.RADS) {
            rads = DoseRateUnit.MILLISIEVERTS.toMilliRads(msvHr);
            if (rads < 1000.0 && rads != 0) {
                ret = DoseRateUnit.MILLIRADS.toString(context);
            }
            else {
                ret = DoseRateUnit.RADS.toString(context);
            }
        }
        else {
            if (msv >= 1000) {
                ret = DoseRateUnit.SIEVERTS.toString(context);
            }
            else if(msv >= .2 || msv == 0){
                ret = DoseRateUnit.MILLISIEVERTS.toString(context);
            }
            else {
                ret = DoseRateUnit.MICROSIEVERTS.toString(context);
            }
        }

        return ret;
    }

    /**
     * Joins the value and the unit with a single space.
     */
    public static String doseRateText(Context context, float msvHr, RadiationUnit units) {

        String sValue = doseRateTextValue(context, msvHr, units);
        String sUnit = doseRateTextUnits(context, msvHr, units);

        return sValue + " " + sUnit;
    }

    /**
     * Same as the three-argument form, but with a caller-chosen separator between the value and
     * the unit.
     */
    public static String doseRateText(Context context, float msvHr, RadiationUnit units, String separator) {

        String sValue = doseRateTextValue(context, msvHr, units);
        String sUnit = doseRateTextUnits(context, msvHr, units);

        return sValue + separator + sUnit;
    }

    /**
     * Maps levels 1 to 5 from getLevel to five fixed opaque colors, one per level. Level 0 falls
     * through to gray.
     */
    public static int getColor(float msvHr) {
        switch (getLevel(msvHr)) {
            case 1:
                return 0xFF008000;
            case 2:
                return 0xFFADFF2F;
            case 3:
                return Color.YELLOW;
            case 4:
                return 0xFFFFA500;
            case 5:
                return Color.RED;
            default:
                return Color.GRAY;
        }
    }

    /**
     * Thresholds apply to the mrad rate: below 1 is level 1, below 2 is level 2, below 30 is level
     * 3, below 85 is level 4, and anything else is level 5. The final 0 is reached only for NaN,
     * because NaN fails every comparison. Example: 1.5 mrad gives level 2.
     */
    public static int getLevel(float msvHr) {
        double rads = DoseRateUnit.MILLISIEVERTS.toMilliRads(msvHr);
        if (rads < 1) {
            return 1;
        }
        else if (rads < 2) {
            return 2;
        }
        else if (rads < 30) {
            return 3;
        }
        else if (rads < 85) {
            return 4;
        }
        else if (rads >= 85) {
            return 5;
        }

        return 0;
    }

    /**
     * With an update rate under 3 seconds, the value is shown with one decimal, for example "0.4".
     * Otherwise it is rounded to a whole number no lower than 1: value 0.3 at rate 5 rounds to 0
     * and prints "1", and 2.6 prints "3".
     */
    public static String formatTimesString(float value, float updateRateSec) {
        String v ="0";
        if (updateRateSec < 3.0) {
            DecimalFormat df = new DecimalFormat("0.0");
            v = df.format(value);
        }
        else {
            long equiv = Math.round(value);
            if (equiv <= 0) {
                equiv = 1; // never show less than 1
            }
            v = Long.toString(equiv);
        }

        return v;
    }

    /**
     * Same rule as formatTimesString, but the one-decimal form is used only for update rates below
     * 0.51 seconds.
     */
    public static String formatLimitString(float value, float updateRateSec) {
        String v ="0";
        if (updateRateSec < .51) {
            DecimalFormat df = new DecimalFormat("0.0");
            v = df.format(value);
        }
        else {
            long equiv = Math.round(value);
            if (equiv <= 0) {
                equiv = 1; // never show less than 1
            }
            v = Long.toString(equiv);
        }

        return v;
    }

    /**
     * Feeds every row, from the first, to a DoseIntegrator built with 3600. Each row supplies its
     * "result_msv_hr" value and its "time" column converted from milliseconds to seconds. The
     * result is the value returned for the last row, or -1 for a null or empty cursor. Rows are
     * fed in cursor order, and the cursor is left after the last row and not closed.
     */
    public static float getDose(Cursor cursor) {
        float retval = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            long timeOfLastUpdate;
            DoseIntegrator mIntegrator = new DoseIntegrator(1 * TimeUnit.HOURS.toSeconds(1));
            while (!cursor.isAfterLast()) {
                timeOfLastUpdate = cursor.getLong(cursor.getColumnIndex("time")) / 1000;
                retval = mIntegrator.addDoseRate(cursor.getFloat(cursor.getColumnIndex("result_msv_hr")), timeOfLastUpdate);
                cursor.moveToNext();
            }
        }
        return retval;
    }

    /**
     * Rounds to one decimal. Rads mode uses rad at 1000 mrad and above and mrad otherwise,
     * including zero. Sievert mode uses Sv at 1000 and above, mSv at 0.2 and above, µSv above 0,
     * and mSv for zero or negative values. Zero in rads mode shows mrad here but rad in
     * doseRateText.
     */
    public static String formatDose(Context context, float dose, RadiationUnit rUnit) {
        StringBuilder sb = new StringBuilder();

        // format and get units
        DecimalFormat df = new DecimalFormat("#.#");
        float doseFormated;
        String units;

        if (rUnit == RadiationUnit.RADS) {
            if (DoseUnit.MILLISIEVERTS.toMilliRads(dose) >= 1000.0) {
                doseFormated = DoseUnit.MILLISIEVERTS.toRads(dose);
                units = DoseUnit.RADS.toString(context);
            } else {
                doseFormated = DoseUnit.MILLISIEVERTS.toMilliRads(dose);
                units = DoseUnit.MILLIRADS.toString(context);
            }
        } else {
            if (dose >= 1000) {
                doseFormated = DoseUnit.MILLISIEVERTS.toSieverts(dose);
                units = DoseUnit.SIEVERTS.toString(context);
            } else if (dose >= .2) {
                doseFormated = DoseUnit.MILLISIEVERTS.toMilliSieverts(dose);
                units = DoseUnit.MILLISIEVERTS.toString(context);
            } else if (dose > 0) {
                doseFormated = DoseUnit.MILLISIEVERTS.toMicroSieverts(dose);
                units = DoseUnit.MICROSIEVERTS.toString(context);
            } else {
                doseFormated = DoseUnit.MILLISIEVERTS.toMilliSieverts(dose);
                units = DoseUnit.MILLISIEVERTS.toString(context);
            }
        }

        // format string
        sb.append(df.format(doseFormated))
                .append(" ")
                .append(units);
        return sb.toString();
    }

    /**
     * Builds a form body: names and values are URL-encoded as UTF-8 and joined with "&". An empty
     * list gives "". Example: [("a", "1 2")] gives "a=1+2", because URLEncoder writes a space as
     * "+".
     */
    public static String getPostDataString(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Returns "[NULL]" for null so that the result can go straight into log text.
     */
    public static String toString(Object obj) {
        if (obj != null)
            return obj.toString();

        return "[NULL]";
    }

    /**
     * Epoch seconds, truncated from milliseconds.
     */
    public static String getUnixTimeString() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * Parse errors are swallowed and give -1. Otherwise the result is epoch seconds cast to int.
     */
    public static int getUnixTime(String time) {
        int unixTime = -1;
        try {
            unixTime = (int) (OffsetDateTime.parse(time, IsoFormatter).toInstant().toEpochMilli() / 1000);
        }
        catch(Exception e){
        }

        return unixTime;
    }

    /**
     * Always formats in a fixed GMT-4 zone, whatever the device zone, so a time shortly after
     * midnight UTC gives the previous day.
     */
    public static String unixTimeToDate(long time) {
        Date date = new Date(time * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US); // the format of your date
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-4")); // give a timezone reference for formatting
        return sdf.format(date);
    }

    /**
     * Compresses the payload, encrypts it with a new AES-256 key and a 16-byte IV in CBC mode,
     * encrypts the key and the IV separately with a bundled RSA public key, and Base64-encodes all
     * three. It returns pairs in the order payload, version, key, iv, check, ready for
     * getPostDataString. When debug is enabled, the plaintext is logged first.
     */
    public static List<Pair<String, String>> packagePayload(Context context, String payload) throws Exception
    {
        LogExtended(payload);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(payload.length());
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
        gzipOutputStream.write(payload.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer, so toByteArray must come after close or the
        // compressed data would be incomplete.
        gzipOutputStream.close();

        byte[] payloadCompressed = baos.toByteArray();
        baos.close();

        SecureRandom srand = new SecureRandom();

        // A new key and IV are drawn from SecureRandom on every call, so no two payloads share a
        // key.
        KeyGenerator kgleAes = KeyGenerator.getInstance("AES");
        kgleAes.init(256, srand);
        SecretKey secretKey = kgleAes.generateKey();
        byte[] secretKeyRaw = secretKey.getEncoded();

        byte[] aesIv = new byte[16];
        srand.nextBytes(aesIv);

        // The raw resource holds an RSA public key encoded as X.509 SubjectPublicKeyInfo, which is
        // the form X509EncodedKeySpec accepts.
        InputStream keyStream = context.getResources().openRawResource(R.raw.pub_prod_router);
        DataInputStream keyDataStream = new DataInputStream(keyStream);
        byte[] pubKeyRaw = new byte[keyStream.available()];
        keyDataStream.readFully(pubKeyRaw);
        keyDataStream.close();

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKeyRaw);
        PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        // RSA with PKCS#1 v1.5 padding encrypts the 32-byte key and then the 16-byte IV, each as
        // its own block. doFinal returns the cipher to its initialised state, so the same instance
        // can encrypt the IV. Base64.DEFAULT inserts line breaks, which URL encoding later
        // escapes.
        byte[] secretKeyEncryptedBytes = cipher.doFinal(secretKeyRaw);
        String secretKeyEncrypted = Base64.encodeToString(secretKeyEncryptedBytes, Base64.DEFAULT);

        byte[] aesIvEncryptedBytes = cipher.doFinal(aesIv);

        String aesIvEncrypted = Base64.encodeToString(aesIvEncryptedBytes, Base64.DEFAULT);

        IvParameterSpec ivSpec = new IvParameterSpec(aesIv);

        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        byte[] payloadEncryptedBytes = aesCipher.doFinal(payloadCompressed);

        String payloadEncrypted = Base64.encodeToString(payloadEncryptedBytes, Base64.DEFAULT);

        List<Pair<String, String>> ret = new ArrayList<>();
        ret.add(Pair.create("payload", payloadEncrypted));
        ret.add(Pair.create("version", "1"));
        ret.add(Pair.create("key", secretKeyEncrypted));
        ret.add(Pair.create("iv", aesIvEncrypted));
        // The MD5 hex is computed over the original string, not over the compressed or encrypted
        // bytes.
        ret.add(Pair.create("check", MD5(payload)));

        return ret;
    }

    /**
     * Long messages are split into 4000-character chunks, numbered from 0 to length/4000. Example:
     * 9000 characters give chunks [0,4000), [4000,8000) and [8000,9000). When the length is an
     * exact multiple of 4000, the last chunk is empty.
     */
    public static void LogExtended(String msg) {
        if (AppConfig.get().ENABLE_DEBUG) {
            String TAG = DEBUG_NAME;

            if (msg.length() > 4000) {
                Log.d(TAG, "sb.length = " + msg.length());
                int chunkCount = msg.length() / 4000;     // integer division
                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= msg.length()) {
                        Log.d(TAG, "chunk " + i + " of " + chunkCount + ":" + msg.substring(4000 * i));
                    } else {
                        Log.d(TAG, "chunk " + i + " of " + chunkCount + ":" + msg.substring(4000 * i, max));
                    }
                }
            } else {
                Log.d(TAG, msg);
            }
        }
    }

    /**
     * Logs unconditionally, unlike the other logging helpers. The top frames are getStackTrace and
     * LogStack themselves.
     */
    public static void LogStack() {
        StackTraceElement []t = Thread.currentThread().getStackTrace();

        for (StackTraceElement e : t) {
            Log.d(DEBUG_NAME, e.toString());
        }
    }

    /**
     * ORing 0x100 makes every byte three hex digits, so substring(1,3) keeps two digits with any
     * leading zero. Example: byte 0x0A gives "10a", which becomes "0a". It returns null if MD5 is
     * unavailable.
     */
    private static String MD5(String md5) throws Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Reads the ANDROID_ID value from secure settings.
     */
    public static String getDeviceId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Parses the last four characters of the device id as hex, adds 1, and takes the result modulo
     * the number of groups. Example: an id ending "00ff" gives 255+1=256, which with two groups
     * selects index 0. Any failure, such as a short, null or non-hex id, falls back to the first
     * group. Null or empty groups give null.
     */
    private static String getDeviceTestingId(Context context, String[] testGroups) {
        LogDetailed("Utilities", "getDeviceTestingId", "entered");
        String ret = null;

        if (testGroups != null && testGroups.length > 0) {
            try {
                String devId = getDeviceId(context);
                long digits = Long.parseLong(devId.substring(devId.length() - 4), 16);
                ++digits;

                LogDetailed("Utilities", "getDeviceTestingId", Long.toString(digits));

                int testCell = (int) (digits % testGroups.length);

                ret = testGroups[testCell];
            }
            catch(Exception e) {
                LogException("getDeviceTestingId", e);
                ret = testGroups[0];
            }
        }

        return ret;
    }

    public static boolean isScreenOn(Context context) {
        // These variants always report the screen as off.
        if (AppConfig.get().PACKAGE_NAME.equals("com.AlteNo.GammaPixPro") || AppConfig.get().PACKAGE_NAME.equals("com.AlteNo.GammaPixSim")) {
            return false;
        }

        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);

        // Only the default display decides the result. Any state other than STATE_ON counts as
        // off. The result is false when there is no DisplayManager or no default display.
        for (Display display : dm != null ? dm.getDisplays() : new Display[0]) {
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                if (display.getState() == Display.STATE_ON) {
                    LogDetailed("Utilities", "isScreenOn", "Default display is on");
                    return true;
                }
                else {
                    LogDetailed("Utilities", "isScreenOn", "Default display is off");
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a null context or for a unit with no case below. Otherwise it returns the
     * localized label.
     */
    public static String AnnualUnitToString(Context context, AnnualUnit unit) {
        if (context == null) return null;

        switch (unit) {
            case SECONDS:
                return context.getString(R.string.seconds);
            case MINUTES:
                return context.getString(R.string.minutes);
            case HOURS:
                return context.getString(R.string.hours);
            case DAYS:
                return context.getString(R.string.days);
            case WEEKS:
                return context.getString(R.string.weeks);
            case MONTHS:
                return context.getString(R.string.months);
            case YEARS:
                return context.getString(R.string.years);
            default:
                return null;
        }
    }

    /**
     * Differs from isDeviceCharging. A full battery counts only when plugged in by USB, AC or
     * wireless. A charging battery counts only above 20%, so 15% while charging gives false.
     */
    public static boolean isCharging(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean charging = false;

        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                charging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
                        chargePlug == BatteryManager.BATTERY_PLUGGED_AC ||
                        chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                if (charging) {
                    Utilities.Log("battery is charging");
                }
            }
            else {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int percentage = level * 100 / scale;
                Utilities.Log("battery percentage:"+ Integer.toString(percentage));
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (percentage > 20) {
                        charging = true;
                        Utilities.Log("battery is charging");
                    }
                }
            }
        }
        return charging;
    }

    /**
     * mkdir creates only the last path level, so the parent must already exist. A failure is only
     * logged.
     */
    public static void CreateDirectory() {
        // Create GammaPixResearch, if needed
        String path = GetLogDirectory();
        File file = new File(path);
        if(file.exists()) {
            Log(path + " exists");
        } else {
            Log("creating " + path);
            if (!(new File(path).mkdir())) {
                Log("failed to create " + path);
                Log("This app requires a storage card.");
            }
        }
    }

    /**
     * Above API 29, the folder is placed under the storage directory's self/primary/Documents
     * path. On older releases it sits at the external storage root. The folder name is the same in
     * both.
     */
    @SuppressLint("NewApi")
    public static String GetLogDirectory() {
        String path = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? Environment.getStorageDirectory().getAbsolutePath() + "/self/primary/Documents/GammaPixResearch": Environment.getExternalStorageDirectory().getAbsolutePath() + "/GammaPixResearch";

        return path;
    }

    /**
     * True only for the two listed package variants running on one specific manufacturer and model
     * pair. All four values are read from AppConfig.
     */
    public static boolean shouldBlacklist() {
        return ((AppConfig.get().PACKAGE_NAME.equals("com.AlteNo.GammaPixPro") || AppConfig.get().PACKAGE_NAME.equals("com.AlteNo.GammaPixProBlue")) &&
                AppConfig.get().MANUFACTURER.equals("Sonimtech") && AppConfig.get().MODEL.equals("XP7700"));
    }
}
