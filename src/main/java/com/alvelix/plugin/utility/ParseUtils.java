/*
 * Helpers that turn loose text into values: numbers with fallbacks, "{key=value}" strings into
 * maps, JSON into Bundles, hex to text and back, date text into epoch milliseconds, and a weighted
 * random pick over such maps. Most of them swallow parse errors and return an empty string, zero,
 * an empty collection or a default, so callers test for those values instead of catching
 * exceptions.
 */
package com.alvelix.plugin.utility;

import android.os.Bundle;
import android.text.TextUtils;

import com.alvelix.plugin.context.DexApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {
    /**
     * Reads a file from the app's private files directory and joins its lines without separators.
     * An empty name, a missing file or any read error yields "".
     */
    public static String getJsonString(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return "";
        File localFile = DexApplication.instance.getFileStreamPath(fileName);
        Scanner sc = null;
        String strRet = "";
        if (localFile != null) {
            try {
                sc = new Scanner(localFile, "UTF-8");
                StringBuilder json = new StringBuilder();
                while (sc.hasNextLine()) {
                    json.append(sc.nextLine());
                }
                strRet = json.toString();
                sc.close();
            } catch (Exception e) {
            }
        }
        return strRet;
    }

    public static String getParam(String params, String key) {
        String temp = parseParams(params).get(key);
        if (temp == null)
            temp = "";
        return temp;
    }

    /**
     * Both ends are inclusive. Math.random() stays below 1, so with min 1 and max 3 the product
     * stays below 3, and truncation gives 1, 2 or 3.
     */
    public static int getRandom(int min, int max) {
        return (int) (Math.random() * (max - min + 1) + min);
    }

    public static String getStrFromJson(JSONObject jsonObject, String key) {
        String str = "";
        try {
            if (jsonObject.has(key))
                str = jsonObject.getString(key);
            return str;
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Picks a key with probability proportional to its weight. For example, with {a=2, b=3} the
     * total is 5; a roll of 3 passes a (running sum 2) and stops at b (5). Zero, negative or
     * non-numeric weights are never chosen, and an empty map or one with no positive weight gives
     * "".
     */
    public static String getWeightItem(Map<String, String> weightMap) {
        if ((weightMap == null) || (weightMap.size() == 0)) {
            return "";
        }
        int random_weight = 0;
        Iterator<Map.Entry<String, String>> iterator = weightMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> item = iterator.next();
            int weight = parseInt(item.getValue());
            if (weight > 0) {
                random_weight += weight;
            }
        }
        if (random_weight > 0) {
            random_weight = getRandom(1, random_weight);
            iterator = weightMap.entrySet().iterator();
            int i = 0;

            while (iterator.hasNext()) {
                Map.Entry<String, String> item = iterator.next();
                int weight = parseInt(item.getValue());
                if (weight >= 0)
                    i += weight;
                if (i >= random_weight) {
                    return item.getKey();

                }
            }
            return "";
        }
        return "";
    }

    /**
     * Decodes pairs of uppercase hex digits into bytes and builds the text with the default
     * charset. For example, "4142" gives bytes 0x41 and 0x42. A trailing odd character is ignored.
     */
    public static String hexStr2Str(String hexString) {
        String hexDigits = "0123456789ABCDEF";
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; ; i++) {
            if (i >= bytes.length)
                return new String(bytes);
            bytes[i] = (byte) (0xFF & 16 * hexDigits.indexOf(hexChars[(i * 2)])
                    + hexDigits.indexOf(hexChars[(i * 2 + 1)]));
        }
    }

    public static boolean isBlankString(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * A value is stored as an int when its text parses as one and as its string form otherwise. So
     * "5" becomes an int, while 5.0, true or a nested object become strings. Text that is not a
     * JSON object yields an empty bundle.
     */
    public static Bundle parseBundle(String event_values) {
        Bundle bundle = new Bundle();
        JSONObject json = null;
        try {
            json = new JSONObject(event_values);
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();     //获得key
                if (key != null) {
                    String value = json.get(key).toString();   //获得value
                    int ivalue = 0;
                    try {
                        ivalue = Integer.parseInt(value);
                        bundle.putInt(key, ivalue);
                    } catch (Exception e) {
                        bundle.putString(key, value);
                    }
                }
            }
            return bundle;
        } catch (JSONException e) {
        }
        return bundle;
    }

    public static long parseData(String dateString) {
        // Parsed in the default time zone; unparseable text returns 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = format.parse(dateString);
            return date.getTime();
        } catch (Exception e) {
        }
        return 0;
    }

    public static float parseFloat(String text, float defaultValue) {
        try {
            defaultValue = Float.parseFloat(text);
            return defaultValue;
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    public static int parseInt(String text) {
        if (isBlankString(text)) {
            return 0;
        }
        // Text with a dot goes through float parsing and truncates toward zero, so "2.9" gives 2.
        // Other text that is non-numeric or outside the int range gives 0.
        if (text.contains(".")) {
            return (int) parseFloat(text, 0f);
        } else
            return parseInt(text, 0);
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(text);
            return defaultValue;
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    public static Long parseLong(String text, Long defaultValue) {
        try {
            defaultValue = Long.parseLong(text);
            return defaultValue;
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    // Parses "{key=value}{key2=value2}" style strings into a map
    public static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<String, String>();
        if ((text == null) || ("".equals(text.trim()))) {
            return params;
        }
        String rest = text.trim();
        int open;
        int close;
        // Each round takes the text between the first '{' and the first '}', then drops everything
        // up to that '}'. A pair with no '=', or with '=' at its start, is skipped, and a later
        // duplicate key overwrites the earlier one.
        while ((open = rest.indexOf('{')) >= 0 && (close = rest.indexOf('}')) > 0) {
            String pair = rest.substring(open + 1, close);
            if (pair.indexOf("=") > 0) {
                int eq = pair.indexOf("=");
                String key = pair.substring(0, eq).trim();
                // Splits at the first '=' only, so "{k=a=b}" maps k to "a=b".
                String value = pair.substring(eq + 1).trim();
                params.put(key, value);
            }
            rest = rest.substring(close + 1);
        }
        return params;
    }

    /**
     * Writes each byte of the default-charset encoding as two uppercase hex digits plus a space,
     * then trims the final space. For example, "AB" gives "41 42".
     */
    public static String str2HexStr(String text) {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bytes = text.getBytes();
        for (int i = 0; ; i++) {
            if (i >= bytes.length)
                return sb.toString().trim();
            // Masking before the shift confines the sign-extended byte to 0 to 240, so the index
            // stays within 0 to 15 even for negative bytes.
            sb.append(hexDigits[((0xF0 & bytes[i]) >> 4)]);
            sb.append(hexDigits[(0xF & bytes[i])]);
            sb.append(' ');
        }
    }
}
