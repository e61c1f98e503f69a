/*
 * Builds a signature string for the running app and a parameter map entry, with every literal text
 * produced at run time by the ɩ helpers from a static char table. The static method Ι gathers
 * package data, install time and a caller timestamp into one string, and ai turns it into a hash.
 * It then overwrites two hex positions with digits formed from binary flag strings, which come
 * from class-presence and system-property checks, and appends checksums through ǃ. The nested map
 * b_2 adds one entry at construction, keyed by an XOR mix of the SDK level and two parameter
 * values. Its value combines a hash prefix with a byte-XORed hex summary of battery,
 * native-library and sensor data. The static counters in each class are rewritten mod 128 on most
 * calls, and their parity chooses among branches, so some results depend on earlier calls.
 */
package com.appsflyer.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;

import com.appsflyer.AFLogger;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class d {
    /**
     * Char table read by ɩ; a call with (key, n, offset) reads entries offset through offset+n-1,
     * so every offset/length pair used in this class must stay inside it.
     */
    private static char[] Ι = {};
    /**
     * Multiplier applied to the character index when decoding each char in ɩ.
     */
    private static long ı = -2851876387075000102L;

    /**
     * Counters shared by all static methods; each update stores another counter plus a constant
     * mod 128, so values stay in 0..127 and their parity selects branches.
     */
    private static int ι = 1;
    private static int ɩ;

    d() {
    }

    /**
     * The hash input is built in this order: the rotated package name, the cache-path match or the
     * package name, and the installed package name or the package name. Then come "true"/"false"
     * from the installed-apps scan, the formatted install time and the timestamp. Alongside,
     * modeKey and stateKey each collect four one-char flag digits.
     */
    public static String Ι(Context context, long timestamp) {
        StringBuilder id = new StringBuilder();
        StringBuilder modeKey = new StringBuilder();
        StringBuilder stateKey = new StringBuilder();

        String firstFlag;
        // First modeKey digit: one single-char string when the named class loads, another when it
        // does not; the counter parity only picks which table offset supplies the "loaded" digit.
        if (!ι(ɩ('\ubad2', 34, 0).intern())) {
            firstFlag = ɩ('\u9105', 1, 35).intern();
        } else {
            int counter = ι + 119;
            ɩ = counter % 128;
            if (counter % 2 != 0) {
                firstFlag = ɩ('\0', 1, 17).intern();
            } else {
                firstFlag = ɩ('\0', 1, 34).intern();
            }
        }
        modeKey.append(firstFlag);

        StringBuilder packageNamePart = new StringBuilder();
        String packageName = context.getPackageName();
        String rotatedPackageName = ı(packageName);

        // The second modeKey digit is unconditional and uses the same call as the "present" digit
        // elsewhere.
        modeKey.append(ɩ('\0', 1, 34).intern());
        packageNamePart.append(rotatedPackageName);

        // A null result means the property was absent or the path did not match, so the plain
        // package name is appended instead and the third digit takes the "absent" value.
        String cachePathValue = ı(context);
        if (cachePathValue == null) {
            modeKey.append(ɩ('\u9105', 1, 35).intern());
            packageNamePart.append(packageName);
        } else {
            modeKey.append(ɩ('\0', 1, 34).intern());
            packageNamePart.append(cachePathValue);
        }

        String installedPackageName = ι(context);
        if (installedPackageName != null) {
            modeKey.append(ɩ('\0', 1, 34).intern());
            packageNamePart.append(installedPackageName);
        } else {
            modeKey.append(ɩ('\u9105', 1, 35).intern());
            packageNamePart.append(packageName);
        }

        // Appends the result of Boolean.toString, so the text is "true" or "false" depending on
        // whether the package appears in the reflected application list.
        packageNamePart.append(Ι(context, packageName));
        id.append(packageNamePart.toString());

        try {
            // When the own package cannot be found, a fixed 32-char string is returned at once,
            // and ǃ is skipped.
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            SimpleDateFormat sdf = new SimpleDateFormat(ɩ('\u2fb6', 18, 36).intern(), Locale.US);
            id.append(sdf.format(new Date(firstInstallTime)));
        } catch (PackageManager.NameNotFoundException e) {
            return ɩ('\0', 32, 54).intern();
        }

        // Both branches append the same timestamp; parity only decides which class name feeds the
        // first stateKey digit.
        int counter = ɩ + 43;
        ι = counter % 128;
        String classFlag;
        if (counter % 2 != 0) {
            id.append(timestamp);

            if (!ι(ɩ('\0', 25, 86).intern())) {
                classFlag = ɩ('\u9105', 1, 35);
            } else {
                classFlag = ɩ('\0', 1, 34);
            }
        } else {
            id.append(timestamp);

            if (!ι(ɩ('\0', 76, 31).intern())) {
                classFlag = ɩ('\u9105', 1, 35);
            } else {
                classFlag = ɩ('\0', 1, 34);
            }
        }

        stateKey.append(classFlag.intern());
        // The remaining three stateKey digits each come from one class-presence check, in a fixed
        // order, so reordering these lines changes the resulting hex digit.
        stateKey.append((ι(ɩ('\u9247', 23, 111).intern()) ? ɩ('\0', 1, 34) : ɩ('\u9105', 1, 35)).intern());

        if (ι(ɩ('\u1094', 20, 134).intern())) {
            stateKey.append(ɩ('\0', 1, 34).intern());
            int counter2 = ɩ + 5;
            ι = counter2 % 128;
        } else {
            stateKey.append(ɩ('\u9105', 1, 35).intern());
        }

        stateKey.append((ι(ɩ('\0', 15, 154).intern()) ? ɩ('\0', 1, 34) : ɩ('\u9105', 1, 35)).intern());

        // The hash must have at least 28 chars for the setCharAt calls below, and exactly 32 for ǃ
        // to do more than return its fallback.
        String hash = ai.ɩ(ai.ı(id.toString()));

        // Both flag strings are binary numbers; each one replaces a single hex digit of the hash
        String modeKey2 = modeKey.toString();
        StringBuilder hashBuilder = new StringBuilder(hash);
        // parseInt with radix 2 needs every appended digit to be 0 or 1; four digits give 0..15
        // and a single hex char. For example, "1011" gives 11, then "b", which becomes char 17.
        hashBuilder.setCharAt(17, Integer.toString(Integer.parseInt(modeKey2, 2), 16).charAt(0));
        String hashKey = hashBuilder.toString();

        String stateKey2 = stateKey.toString();
        StringBuilder hashBuilder2 = new StringBuilder(hashKey);
        // Same conversion for stateKey, written into position 27 of the already patched hash.
        hashBuilder2.setCharAt(27, Integer.toString(Integer.parseInt(stateKey2, 2), 16).charAt(0));

        return ǃ(hashBuilder2.toString(), timestamp);
    }

    // Embeds checksums of the timestamp digits and of the hash digits into a 32-character hash
    private static String ǃ(String hashKey, Long timestamp) {
        int counter = ɩ + 1;
        ι = counter % 128;

        if (hashKey != null) {
            counter = ɩ + 107;
            ι = counter % 128;
            if (timestamp != null) {
                counter = ι + 71;
                ɩ = counter % 128;
                // A null key, a null timestamp or any length other than 32 skips all patching and
                // returns the fixed 32-char fallback.
                if (hashKey.length() == 32) {
                    StringBuilder builder = new StringBuilder(hashKey);
                    // Example: timestamp 1234567890123 has a digit sum of 51, hex "33", which
                    // overwrites chars 7 and 8.
                    String digits = timestamp.toString();
                    long finalSum = 0L;
                    int sum = 0;

                    for (int i = 0; i < digits.length(); i++) {
                        sum += Character.getNumericValue(digits.charAt(i));
                    }

                    String sumHex = Integer.toHexString(sum);
                    // replace over exactly sumHex.length() chars keeps the string at 32 chars;
                    // longer timestamps only widen the overwritten run.
                    builder.replace(7, sumHex.length() + 7, sumHex);

                    for (int i = 0; i < builder.length(); i++) {
                        // getNumericValue maps hex letters a..f to 10..15, so this adds the value
                        // of every hex digit, including those just written.
                        finalSum += (long) Character.getNumericValue(builder.charAt(i));
                    }

                    // Reduces the sum mod 100 once; exactly 100 is not greater than 100 and stays
                    // 100, producing three digits.
                    while (finalSum > 100L) {
                        finalSum = finalSum % 100L;
                    }

                    // insert(int) writes the decimal text at index 23; a sum of 7 becomes the pad
                    // char followed by "7", so results are 34 chars, or 35 when the sum is 100.
                    builder.insert(23, (int) finalSum);
                    if (finalSum < 10L) {
                        builder.insert(23, ɩ('\u9105', 1, 35).intern());
                    }

                    return builder.toString();
                }
            }
        }

        String fallback = ɩ('\0', 32, 54).intern();
        counter = ι + 53;
        ɩ = counter % 128;
        return fallback;
    }

    /**
     * True when Class.forName locates the named class, which also runs its static initialisation;
     * ClassNotFoundException gives false.
     */
    private static boolean ι(String className) {
        int counter = ι + 57;
        ɩ = counter % 128;

        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }

        int counter2 = ɩ + 33;
        ι = counter2 % 128;
        if (counter2 % 2 != 0) {
            return true;
        }
        ((d) null).super$hashCode();
        return true;
    }

    // Moves the last package segment to the front and the first one to the end
    private static String ı(String packageName) {
        // Without the one-char separator the name has a single segment and is returned unchanged.
        if (!packageName.contains(ɩ('\0', 1, 169).intern())) {
            int counter = ι + 73;
            ɩ = counter % 128;
            if (counter % 2 != 0) {
                int unused = 57 / 0;
            }

            return packageName;
        }

        // split takes a regex and drops trailing empty parts, so a trailing separator shortens the
        // array.
        String[] parts = packageName.split(ɩ('\0', 2, 170).intern());
        int length = parts.length;
        StringBuilder builder = new StringBuilder();

        // With parts [p0, p1, p2, p3], the output is p3, p1, p2, p0 joined by the separator; with
        // two parts it is simply p1 then p0, since the middle loop does not run.
        int last = length - 1;
        builder.append(parts[last]);
        builder.append(ɩ('\0', 1, 169).intern());
        for (int i = 1; i < last; i++) {
            builder.append(parts[i]);
            builder.append(ɩ('\0', 1, 169).intern());
        }

        builder.append(parts[0]);
        String result = builder.toString();

        int counter = ι + 57;
        ɩ = counter % 128;
        if (counter % 2 != 0) {
            int unused = 69 / 0;
        }

        return result;
    }

    /**
     * Returns group 1 of the first regex match in the cache-dir path, after a decoded substring is
     * removed, but only when a particular system property key exists; which key is tested depends
     * on counter parity. Otherwise it returns null.
     */
    private static String ı(Context context) {
        String result = null;

        int counter = ι + 3;
        ɩ = counter % 128;
        boolean hasProperty;
        if (counter % 2 != 0) {
            hasProperty = System.getProperties().containsKey(ɩ('\0', 48, 29618).intern());
        } else {
            hasProperty = System.getProperties().containsKey(ɩ('\0', 14, 172).intern());
        }

        if (hasProperty) {
            try {
                String path = context.getCacheDir().getPath().replace(ɩ('\0', 6, 186).intern(), "");
                Matcher matcher = Pattern.compile(ɩ('\ueadb', 10, 192).intern()).matcher(path);

                if (matcher.find()) {
                    int counter2 = ɩ + 105;
                    ι = counter2 % 128;
                    result = matcher.group(1);
                }
            } catch (Exception e) {
                // The am logger instance is created lazily on first use, and the failure is logged
                // before null is returned.
                if (am.Ι == null) {
                    am.Ι = new am();
                }
                am.Ι.Ι(null, ɩ('\0', 17, 202).intern(), ɩ('\u81d7', 41, 219).intern() + e);
                return null;
            }

            int counter3 = ɩ + 25;
            ι = counter3 % 128;
        }
        return result;
    }

    /**
     * Reads packageName from the PackageInfo of the app's own package; NameNotFoundException
     * yields null, and the caller then appends the plain name.
     */
    private static String ι(Context context) {
        String result;

        int counter = ι + 3;
        ɩ = counter % 128;

        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        int counter2 = ɩ + 95;
        ι = counter2 % 128;
        if (counter2 % 2 == 0) {
            int unused = 99 / 0;
        }
        return result;
    }

    /**
     * Calls a PackageManager method that takes one int through reflection, passing 0, and walks
     * the returned list as ApplicationInfo objects. It returns "true" at the first entry whose
     * packageName equals the argument, otherwise "false".
     */
    private static String Ι(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        try {
            Iterator iterator = ((List) PackageManager.class
                    .getDeclaredMethod(ɩ('\0', 24, 260).intern(), int.class).invoke(pm, 0)).iterator();
            while (iterator.hasNext()) {
                int counter = ι + 101;
                ɩ = counter % 128;
                if (counter % 2 == 0) {
                    if (!((ApplicationInfo) iterator.next()).packageName.equals(packageName)) {
                        continue;
                    }
                } else {
                    boolean equals = ((ApplicationInfo) iterator.next()).packageName.equals(packageName);
                    ((d) null).super$hashCode();
                    if (!equals) {
                        continue;
                    }
                }
                int counter2 = ɩ + 25;
                ι = counter2 % 128;
                return Boolean.TRUE.toString();
            }
        } catch (IllegalAccessException e) {
            if (am.Ι == null) {
                am.Ι = new am();
            }
            am.Ι.Ι(null, ɩ('\uf3fb', 24, 284).intern(), ɩ('\u3149', 47, 308).intern() + e);
        } catch (NoSuchMethodException e) {
            if (am.Ι == null) {
                am.Ι = new am();
            }
            am.Ι.Ι(null, ɩ('\uf3fb', 24, 284).intern(), ɩ('\u3149', 47, 308).intern() + e);
        } catch (InvocationTargetException e) {
            if (am.Ι == null) {
                am.Ι = new am();
            }
            am.Ι.Ι(null, ɩ('\uf3fb', 24, 284).intern(), ɩ('\u3149', 47, 308).intern() + e);
        }

        return Boolean.FALSE.toString();
    }

    // Decodes a string from the obfuscated character table
    private static String ɩ(char key, int nchars, int offset) {
        int counter = ι + 21;
        ɩ = counter % 128;

        char[] decodedChars = new char[nchars];
        int counter2 = ɩ + 1;
        ι = counter2 % 128;

        int i = 0;
        while (i < nchars) {
            // Each char is table[offset+i] XOR i*ı XOR key, narrowed to 16 bits by the cast; with
            // key '\0', only the table entry and index term remain.
            decodedChars[i] = (char) (int) (Ι[offset + i] ^ i * ı ^ key);
            ++i;

            int counter3 = ι + 79;
            ɩ = counter3 % 128;
        }
        return new String(decodedChars);
    }

    /**
     * HashMap that stores the caller's params and context, then adds exactly one entry during
     * construction.
     */
    public static final class b_2 extends HashMap<String, Object> {

        private static long ɩ = 1218099066083867943L;
        private static int Ӏ = 1;

        private static char[] ı = {};
        private static int ι;
        /**
         * Context used for the sticky broadcast, the application info and the sensor service in
         * ı().
         */
        private final Context ǃ;
        /**
         * Parameter map; both key and value derivations look up entries in it by decoded names.
         */
        private final Map<String, Object> Ι;

        public b_2(Map<String, Object> params, Context context) {
            this.Ι = params;
            // The fields must be assigned before put, because ι() and ı() read them.
            this.ǃ = context;
            put(ι(), ı());
        }

        // XORs the three strings character by character and appends each result in hex
        private static StringBuilder ı(String... strings) {
            // Exactly the first three arguments are used; fewer than three throws. Only positions
            // up to the shortest length are combined.
            List<Integer> sizes = new ArrayList<>();

            int counter = ι + 119;
            Ӏ = counter % 128;

            for (int i = 0; i < 3; i++) {
                int counter2 = ι + 85;
                Ӏ = counter2 % 128;
                sizes.add(strings[i].length());
            }

            Collections.sort(sizes);
            int minSize = sizes.get(0);
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < minSize; i++) {
                int counter3 = Ӏ + 83;
                ι = counter3 % 128;
                int counter4 = Ӏ + 13;
                ι = counter4 % 128;

                // The first char seeds xorResult, and the next two are XORed into it; for 'a',
                // 'b', 'c', 0x61^0x62^0x63 = 0x60, which appends "60".
                Integer xorResult = null;
                for (int j = 0; j < 3; j++) {
                    int currentChar = strings[j].charAt(i);

                    if (xorResult == null) {
                        int counter5 = ι + 1;
                        Ӏ = counter5 % 128;
                    } else {
                        currentChar ^= xorResult.intValue();
                    }
                    xorResult = currentChar;
                }

                // toHexString does not pad, so each position contributes one to four hex digits.
                result.append(Integer.toHexString(xorResult.intValue()));
            }

            return result;
        }

        private String ι() {
            int counter = ι + 77;
            Ӏ = counter % 128;
            try {
                String sdkInt = Integer.toString(Build.VERSION.SDK_INT);

                // A missing first parameter makes toString throw, and the catch returns the fixed
                // 7-char fallback key.
                String firstParam = Ι.get(ɩ('\0', 12, 0).intern()).toString();
                String secondParam = Objects.toString(Ι.get(ɩ('\0', 5, 12).intern()), null);

                if (secondParam == null) {
                    // A missing second parameter is replaced by a decoded 8-char default.
                    secondParam = ɩ('\0', 8, 17).intern();
                }

                StringBuilder reversedValue = new StringBuilder(firstParam);
                reversedValue.reverse();

                StringBuilder combinedValue = ı(sdkInt, secondParam, reversedValue.toString());

                // Truncate or pad the value to 4 characters with '1's
                int length = combinedValue.length();
                if (length > 4) {
                    int counter2 = Ӏ + 85;
                    ι = counter2 % 128;
                    // For example, "5e" is padded to "5e11", and "abcdef" becomes "abcd".
                    combinedValue.delete(4, length);
                } else {
                    while (length < 4) {
                        int counter2 = ι + 71;
                        Ӏ = counter2 % 128;
                        length++;
                        combinedValue.append('1');
                    }
                }

                // A 3-char decoded prefix is added, so a successful key is always 7 chars.
                combinedValue.insert(0, ɩ('\u5e15', 3, 25).intern());

                return combinedValue.toString();
            } catch (Exception e) {
                AFLogger.afRDLog(ɩ('\u7e69', 42, 28).intern() + e);
                return ɩ('\0', 7, 70).intern();
            }
        }

        private String ı() {
            String prefix;
            try {
                String firstParam = Ι.get(ɩ('\0', 12, 0).intern()).toString();
                String otherParam = Ι.get(ɩ('\0', 15, 77).intern()).toString();
                // The suffix is a decoded constant with every match of a decoded regex removed.
                String suffix = ɩ('\0', 9, 92).intern().replaceAll(ɩ('\0', 5, 101).intern(), "");

                String hash = ai.ı(firstParam + otherParam + suffix);

                // Keeps the first 16 chars of the ai hash; a shorter hash throws, and the prefix
                // switches to the 18-char decoded fallback.
                prefix = new StringBuilder().append("").append(hash.substring(0, 16)).toString();
            } catch (Exception e) {
                AFLogger.afRDLog(ɩ('\0', 44, 106).intern() + e);

                prefix = new StringBuilder().append("").append(ɩ('\0', 18, 150).intern()).toString();
            }

            try {
                // With a null receiver, registerReceiver registers nothing and returns the current
                // sticky intent for the filter, or null.
                Intent stickyIntent = ǃ.registerReceiver(null, new IntentFilter(ɩ('\ued70', 37, 168).intern()));

                // -2700 marks both a missing intent and a missing extra.
                int extraValue = -2700;
                if (stickyIntent != null) {
                    int counter = ι + 75;
                    Ӏ = counter % 128;
                    extraValue = stickyIntent.getIntExtra(ɩ('\0', 11, 205).intern(), -2700);
                }

                int libDirFlag;
                String nativeLibraryDir = ǃ.getApplicationInfo().nativeLibraryDir;
                if (nativeLibraryDir != null) {
                    int counter = Ӏ + 21;
                    ι = counter % 128;
                    // 1 when the native library directory contains a decoded 3-char marker, 0
                    // otherwise or when the directory is null.
                    libDirFlag = nativeLibraryDir.contains(ɩ('\ubb9f', 3, 216).intern()) ? 1 : 0;
                } else {
                    libDirFlag = 0;
                }

                SensorManager sensorManager = (SensorManager) ǃ.getSystemService(ɩ('\u90b7', 6, 219).intern());
                // Type -1 is Sensor.TYPE_ALL, so this counts every sensor the device reports.
                int sensorCount = sensorManager.getSensorList(-1).size();

                String details = ɩ('\ub692', 1, 225).intern() + extraValue + ɩ('\0', 2, 226).intern() + libDirFlag + ɩ('\0', 2, 228).intern() + sensorCount + ɩ('\u808d', 2, 230).intern() + Ι.size();
                // The details text is turned into default-charset bytes, XORed in place with 42/43
                // and hex-encoded; any failure gives the prefix plus a 16-char fallback.
                return prefix + d_2.ǃ(d_2.Ι(d_2.ι(details)));
            } catch (Exception e) {
                AFLogger.afRDLog(ɩ('\0', 44, 106).intern() + e);

                return prefix + ɩ('\0', 16, 232).intern();
            }
        }

        // Decodes a string from the obfuscated character table
        private static String ɩ(char key, int nchars, int offset) {
            char[] decodedChars = new char[nchars];

            for (int i = 0; i < nchars; i++) {
                int counter = ι + 51;
                Ӏ = counter % 128;
                // Same decoding rule as the outer ɩ, using this class's table and multiplier.
                decodedChars[i] = (char) (int) (ı[offset + i] ^ i * ɩ ^ key);
            }

            String result = new String(decodedChars);

            int counter2 = ι + 97;
            Ӏ = counter2 % 128;
            return result;
        }

        /**
         * A value with its timestamp, serialised as "timestamp,value"; updates are guarded by the
         * lock object ı.
         */
        public static final class d_2 {
            private long Ι;
            private Object ı;
            public String ɩ;

            d_2() {
            }

            public d_2(long timestamp, String value) {
                this.ı = new Object();
                this.Ι = 0L;
                this.ɩ = "";

                this.Ι = timestamp;
                this.ɩ = value;
            }

            /**
             * Example: "1500,abc" gives (1500, "abc"); null, or text with under two parts such as
             * "1500,", gives (0, ""). A non-numeric first part throws NumberFormatException.
             */
            public static d_2 ǃ(String string) {
                if (string == null) {
                    return new d_2(0L, "");
                }
                String[] parts = string.split(",");
                if (parts.length < 2) {
                    return new d_2(0L, "");
                }
                long timestamp = Long.parseLong(parts[0]);
                return new d_2(timestamp, parts[1]);
            }

            static byte[] ι(String s) {
                // Uses the platform default charset.
                return s.getBytes();
            }

            static byte[] Ι(byte[] data) {
                for (int i = 0; i < data.length; i++) {
                    // Modifies the array in place: even indices are XORed with 42 and odd ones
                    // with 43, so 0x41 at index 0 becomes 0x6b.
                    data[i] ^= i % 2 + 42;
                }

                return data;
            }

            static String ǃ(byte[] data) {
                StringBuilder hexString = new StringBuilder();
                for (byte b : data) {
                    // toHexString sign-extends negative bytes, so (byte) 0x9c gives "ffffff9c";
                    // only one-digit results are padded to two.
                    String hex = Integer.toHexString(b);

                    if (hex.length() == 1) {
                        hex = "0".concat(String.valueOf(hex));
                    }

                    hexString.append(hex);
                }

                return hexString.toString();
            }

            // Updates the current value if the new value differs and is more than 2000 newer
            public final boolean Ι(d_2 otherValue) {
                return ı(otherValue.Ι, otherValue.ɩ);
            }

            @Override
            public final String toString() {
                // Matches the format parsed by ǃ(String), so a value without commas reads back
                // unchanged.
                return new StringBuilder().append(Ι).append(",").append(ɩ).toString();
            }

            private boolean ι(long timestamp) {
                // Strictly greater: with Ι = 1000, 3001 passes and 3000 does not.
                return timestamp - Ι > 2000L;
            }

            private boolean ı(long timestamp, String value) {
                synchronized (ı) {
                    // Under the lock, a null value, an equal value or a timestamp that is not
                    // newer enough leaves both fields untouched and returns false.
                    if (value == null || value.equals(this.ɩ) || !ι(timestamp)) {
                        return false;
                    }
                    Ι = timestamp;
                    this.ɩ = value;
                }
                return true;
            }

        }

    }

    private int super$hashCode() {
        return super.hashCode();
    }

}
