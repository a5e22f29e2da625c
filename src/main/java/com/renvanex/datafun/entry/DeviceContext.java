/*
 * Gathers a snapshot of the device into the inherited DeviceInfo fields at construction: build
 * strings, locale, screen metrics, memory and storage totals, CPU details and a MAC address. The
 * data comes from the static readers below, which use Android system services, /proc and /sys
 * files, a child process and reflection. Most readers catch their own exceptions and return "", 0,
 * null or "unknown" instead. The constructor ends by starting a thread that runs AdvertisingIdTask
 * with this object, so the advertising id arrives after construction returns. isReported and
 * setReported read and set a "device_reported" flag in the private "datafun" preferences.
 */
package com.renvanex.datafun.entry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.renvanex.datafun.protocol.entity.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class DeviceContext extends DeviceInfo {

    /**
     * Not used: getAdvertisingId passes a DatafunInitCallback on to AdvertisingIdTask instead.
     */
    public interface DeviceContextFinishedListener {
        void onDeviceContextFinishedListener();
    }

    /**
     * Every reader runs synchronously on the calling thread, including the file reads and the cat
     * process started by getMaxCpuFreq; only the advertising id lookup is moved to another thread.
     */
    public DeviceContext(Context context, DatafunInitCallback listener) {
        model = android.os.Build.MODEL;
        osName = "android";
        osVer = android.os.Build.VERSION.RELEASE;
        // 国家，例如中国: CN，美国: US
        country = Locale.getDefault().getCountry();
        language = Locale.getDefault().getLanguage();
        // 时区，单位:时
        timezone = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
        // May be null when the WifiManager, network interface and sysfs lookups all come up empty.
        mac = getMacAddress(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        romInfo = android.os.Build.DISPLAY;
        baseBand = getBaseBand();
        memoryTotal = getTotalMemory(context);
        // Index 0 of each storage array is the total size in KB and index 1 the available size;
        // only the totals are kept.
        mobileTotalSize = getMobileStorage()[0];
        sdCardTotalSize = getSDCardMemory(context)[0];
        cpuABI = android.os.Build.CPU_ABI;
        cpuMaxFreq = getMaxCpuFreq();
        cpuCoresNum = getNumCores();
        // cpu[1] holds the hex digits after "0x" on the "CPU implementer" line. An entry stays
        // null when no line matches.
        String[] cpu = getCpuInfo();
        cpuDescription = cpu[0];
        cpuImplementor = cpu[1];
        gpuVendor = "vendor";
        gpuRenderer = "renderder";
        // Called last, so the task receives this object with every other field already assigned.
        getAdvertisingId(context, listener);
    }

    private void getAdvertisingId(final Context context, final DatafunInitCallback listener) {
        // Each call starts a new unpooled thread; the callback is handed on to AdvertisingIdTask,
        // not invoked here.
        new Thread(new AdvertisingIdTask(this, context, listener)).start();
    }

    /**
     * 获取系统声明的可用内存(KB)
     */
    public static int getAvailMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is in bytes; dividing by 1024 and truncating gives KB, e.g. 3,221,225,472
            // bytes gives 3,145,728. Any failure returns 0.
            return (int) (mi.availMem / 1024.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /*
     * 获取运营商
     */
    public static String getCarrier(Context context) {
        try {
            // Without READ_PHONE_STATE, or on any exception, the result is "".
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getNetworkOperatorName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取CPU信息 type:0:Processor描述,1:CPU implementer,2:Hardware描述
     */
    public static String[] getCpuInfo() {
        // Group 1 captures everything after the colon. The patterns are case-sensitive, so
        // lowercase "processor : 0" lines do not match processorRegex.
        String processorRegex = "Processor\\s*:\\s*(.*)";
        String implementerRegex = "CPU\\s*implementer\\s*:\\s*0x(.*)";
        String hardwareRegex = "Hardware\\s*:\\s*(.*)";
        String[] regArray = {processorRegex, implementerRegex, hardwareRegex};
        // Only indices 0 to 2 are ever filled, so index 3 is always null.
        String[] result = new String[4];
        BufferedReader bufferedReader = null;
        InputStreamReader fileReader = null;
        try {
            List<String> dataList = new ArrayList<String>();
            // The whole file is buffered first so that each pattern can rescan every line.
            fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader, 1024);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                dataList.add(line);
            }
            int dataSize = dataList.size();
            // For each pattern the first matching line wins, so lines that repeat later, such as
            // per-core entries, are ignored.
            for (int i = 0; i < 3; i++) {
                Pattern pattern = Pattern.compile(regArray[i]);
                for (int j = 0; j < dataSize; j++) {
                    String data = dataList.get(j);
                    Matcher matcher = pattern.matcher(data);
                    if (matcher.find()) {
                        result[i] = matcher.toMatchResult().group(1);
                        break;
                    }
                }
            }
            // On an exception the catch falls through to return this same array, with unfound
            // entries still null.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the FileReader it wraps.
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * CPU 名称
     */
    public static String getCpuName() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            // Only the first line of /proc/cpuinfo is used. The split stops at the first colon
            // plus whitespace, so "Processor\t: AArch64 rev 4" gives "AArch64 rev 4". A file with
            // no such line or a first line without ": " throws inside the try, and the method
            // returns null.
            String text = br.readLine();
            br.close();
            String[] array = text.split(":\\s+", 2);
            return array[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMacAddress(Context context) {
        String macAddress = "";
        // Before API 23 WifiManager is asked first; from 23 on the network interface and then the
        // sysfs files are the only sources.
        if (Build.VERSION.SDK_INT < 23 && hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            macAddress = wm.getConnectionInfo().getMacAddress();
        }
        try {
            if (TextUtils.isEmpty(macAddress)) {
                // Any Throwable from interface enumeration is swallowed and treated as empty, so
                // the sysfs files are still tried.
                macAddress = getMacAddressByNetworkInterface(context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getMacAddressBySysFile(context);
        }
        return macAddress;
    }

    private static String getMacAddressByNetworkInterface(Context context) throws Throwable {
        byte[] macAddress = null;
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface nif = en.nextElement();
            String name = nif.getName();
            // The first interface named wlan0 or eth0 in enumeration order decides; if it has no
            // hardware address, null is returned without trying the other name.
            if ("wlan0".equals(name) || "eth0".equals(name)) {
                macAddress = nif.getHardwareAddress();
                if (macAddress == null || macAddress.length == 0) {
                    return null;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : macAddress) {
                    // For a Byte argument %02X prints the unsigned value, so (byte) 0xAC gives
                    // "AC:". After the trailing colon is dropped and the text lowercased, six
                    // bytes become e.g. "ac:de:48:00:11:22".
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString().toLowerCase(Locale.getDefault());
            }
        }
        return null;
    }

    private static String getMacAddressBySysFile(Context context) {
        try {
            String result = null;
            // Paths are tried in order; the first non-empty first line is returned as read,
            // without trimming or lowercasing.
            String[] macFiles = {"/sys/class/net/wlan0/address", "/sys/class/net/eth0/address",
                    "/sys/devices/virtual/net/wlan0/address"};
            for (String fileAddress : macFiles) {
                result = readStringFromFile(fileAddress);
                if (!TextUtils.isEmpty(result))
                    return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 系统最大频率
    public static float getMaxCpuFreq() {
        Process process = null;
        try {
            String result = "";
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0"
                    + "/cpufreq/cpuinfo_max_freq"};

            // The sysfs value is read through a cat child process, and its stdout is collected in
            // 24-byte chunks.
            process = new ProcessBuilder(args).start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            while (in.read(buffer) != -1) {
                // Bytes past the end of a short read are zero chars; trim() removes them because
                // it strips every char at or below space. So "1800000\n" read into the buffer
                // gives 1800000.0, in kHz.
                result += new String(buffer);
            }
            in.close();
            result = result.trim();
            if (TextUtils.isEmpty(result)) {
                return 0.0f;
            } else {
                // Output that is not a number makes parseFloat throw, and the method returns 0.0f.
                return Float.parseFloat(result.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends the child and closes its streams, also when the read throws.
            if (process != null) {
                process.destroy();
            }
        }
        return 0.0f;
    }

    public static int[] getMobileStorage() {
        int[] data = new int[2];
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // blockSize / 512 is the number of 512-byte sectors per block, and dividing sectors by 2
        // gives KB. With 4096-byte blocks and 1,000,000 blocks this is 1,000,000 * 8 / 2 =
        // 4,000,000 KB.
        data[0] = stat.getBlockCount() * (stat.getBlockSize() / 512) / 2;
        data[1] = stat.getAvailableBlocks() * (stat.getBlockSize() / 512) / 2;
        return data;
    }

    /*
     * 获取 MCC、MNC
     */
    public static String getNetworkOperator(Context context) {
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getNetworkOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 系统核心数目
    public static int getNumCores() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuCoreFilter());
            // Counts the entries accepted by CpuCoreFilter. listFiles returns null if the directory
            // cannot be listed, and that case lands in the catch, which returns 1.
            return files.length;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static int[] getSDCardMemory(Context context) {
        int[] sdCardInfo = new int[2];
        String state = Environment.getExternalStorageState();

        // When external storage is not mounted, both entries stay 0.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            int bSize = sf.getBlockSize() / 512;
            int bCount = sf.getBlockCount();
            int availBlocks = sf.getAvailableBlocks();

            sdCardInfo[0] = bSize * bCount / 2;// 总大小  单位:KB
            sdCardInfo[1] = bSize * availBlocks / 2;// 可用大小  单位:KB
        }

        return sdCardInfo;
    }

    /*
     * 获取sim卡运营商信息
     */
    public static String getSimOperator(Context context) {
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getSimOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 获取系统总内存
    public static int getTotalMemory(Context context) {
        // The first line looks like "MemTotal:  3882312 kB", so splitting on whitespace puts the
        // KB total in items[1]. Only IOException is caught here; a parse failure propagates to the
        // caller.
        String path = "/proc/meminfo";// 系统内存信息文件

        int size = 0;
        FileReader fr;
        try {
            fr = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fr, 8192);
            String meminfo = bufferedReader.readLine();
            String[] items = meminfo.split("\\s+");
            size = Integer.valueOf(items[1]);
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * 得到wifi热点MAC地址
     */
    public static String getWifiAPMacAddress(Context context) {
        // The result lists the connected access point first as "BSSID/rssi;;" and then each other
        // scanned one as "BSSID/level;", e.g. "…:01/-55;;…:02/-70;". It is "" when the permission
        // is missing or Wi-Fi is off.
        try {
            if (!hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm.isWifiEnabled()) {
                String connectedWifiMacAddress = null;
                WifiInfo wi = wm.getConnectionInfo();
                if (null != wi && null != wi.getBSSID()) {
                    connectedWifiMacAddress = wi.getBSSID();
                    builder.append(connectedWifiMacAddress).append('/').append(wi.getRssi()).append(";;");
                }
                List<ScanResult> wifiList = wm.getScanResults();
                if (null == wifiList) {
                    return builder.toString();
                }
                for (ScanResult result : wifiList) {
                    if (null == result.BSSID) {
                        continue;
                    }
                    // The connected BSSID already heads the string, so it is not repeated from the
                    // scan list.
                    if (result.BSSID.equals(connectedWifiMacAddress)) {
                        continue;
                    }
                    builder.append(result.BSSID).append('/').append(result.level).append(';');
                }

            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 是否存在指定权限
    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also grants when the process calling in over IPC holds the
        // permission.
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private static String readStringFromFile(String filePath) {
        String result = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(filePath);
            bufferedReader = new BufferedReader(fileReader, 1024);
            // Only the first line is read; a missing or empty file yields null.
            result = bufferedReader.readLine();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                // Each close sits in its own try, so a failure closing the FileReader does not
                // skip closing the BufferedReader.
                if (null != fileReader) {
                    fileReader.close();
                }
            } catch (Throwable ignore) {
            }

            try {
                if (null != bufferedReader) {
                    bufferedReader.close();
                }
            } catch (Throwable ignore) {
            }
        }
        return result;
    }

    public String getBaseBand() {
        try {
            // The hidden SystemProperties.get(String) is reached by reflection. "unknown" is
            // returned only when reflection or the call throws; an unset property comes back as
            // whatever get returns.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method getProperty = systemProperties.getDeclaredMethod("get", new Class[]{String.class,
            });
            return (String) getProperty.invoke(null, new Object[]{new String(
                    "gsm.version.baseband")});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public boolean isReported(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("datafun", Context.MODE_PRIVATE);
        // False until setReported has been called for this app's preferences.
        return prefs.getBoolean("device_reported", false);
    }

    public void setReported(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("datafun", Context.MODE_PRIVATE);
        // apply writes to disk in the background, but isReported in the same process sees true at
        // once.
        prefs.edit().putBoolean("device_reported", true).apply();
    }
}
