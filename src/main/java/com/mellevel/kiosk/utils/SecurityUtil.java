package com.mellevel.kiosk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import com.mellevel.kiosk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SecurityUtil {
    /**
     * True when the device passes the root check: the build has no test-keys and no su binary or
     * Magisk/superuser file exists.
     */
    public static boolean checkRoot() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return false;
        }
        String[] paths = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/xbin/daemonsu",
                "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/cache/.disable_magisk"
        };
        for (String path : paths) {
            if (new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no running service or app process name mentions a root manager. Since Android O
     * getRunningServices only lists this app's own services.
     */
    public static boolean checkRunningServices(Context context) {
        String all = runningNames(context);
        return !(all.contains("supersu") || all.contains("superuser") || all.contains("magisk"));
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean detectDebugger() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * True when TracerPid in /proc/self/status is non-zero. An unreadable file gives false.
     */
    public static boolean checkRunningProcesses() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return false;
    }

    /**
     * Times a small fixed loop in thread CPU time; over 10 ms suggests single-stepping. Gives
     * false when the clock is unsupported (-1).
     */
    public static boolean detect_threadCpuTimeNanos() {
        long start = Debug.threadCpuTimeNanos();
        if (start < 0) {
            return false;
        }
        long sum = 0;
        for (int i = 0; i < 100000; i++) {
            sum += i % 7;
        }
        long end = Debug.threadCpuTimeNanos();
        return end >= 0 && sum >= 0 && end - start > 10000000L;
    }

    /**
     * True when a running service or app process name mentions frida.
     */
    public static boolean checkFridaRunningProcesses(Context context) {
        return runningNames(context).contains("frida");
    }

    /**
     * The names of the running services and app processes, lower case, one a line.
     */
    @SuppressWarnings("deprecation")
    private static String runningNames(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }
        StringBuilder running = new StringBuilder();
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                running.append(service.process).append('\n').append(service.service).append('\n');
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                running.append(process.processName).append('\n');
            }
        }
        return running.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * True when a line of /proc/self/maps mentions frida. An unreadable file gives false.
     */
    public static boolean detectFrida() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase(Locale.ROOT).contains("frida")) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * True when Xposed or Substrate classes can be loaded or appear in the current stack.
     */
    public static boolean detectTamperingWithJavaRuntime() {
        String[] classNames = {"de.robv.android.xposed.XposedBridge",
                "de.robv.android.xposed.XposedHelpers", "com.saurik.substrate.MS"};
        for (String className : classNames) {
            try {
                Class.forName(className, false, SecurityUtil.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (className.startsWith("de.robv.android.xposed") || className.startsWith("com.saurik.substrate")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the upper-case hex SHA-256 of the signing certificate equals the
     * app_signature_sha256 setting (case and colons ignored). No signatures gives false.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkAppSignature(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager packageManager = context.getPackageManager();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
        } else {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            return false;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        String hex = String.format(Locale.ROOT, "%064X", new BigInteger(1, digest));
        String expected = context.getString(R.string.app_signature_sha256).replace(":", "").trim();
        return hex.equalsIgnoreCase(expected);
    }

    /**
     * True when the CRC of classes.dex in this APK differs from the app_dex_crc setting (decimal).
     * A missing entry counts as -1; an unparsable setting always differs.
     */
    public static boolean crcTest(Context context) throws IOException {
        String path = context.getPackageCodePath();
        if (path == null) {
            throw new IOException("No package code path");
        }
        long crc;
        try (ZipFile zipFile = new ZipFile(path)) {
            ZipEntry entry = zipFile.getEntry("classes.dex");
            crc = entry != null ? entry.getCrc() : -1;
        }
        try {
            return crc != Long.parseLong(context.getString(R.string.app_dex_crc).trim());
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
