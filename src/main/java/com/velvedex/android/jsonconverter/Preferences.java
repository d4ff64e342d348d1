/*
 * Wraps the app's default SharedPreferences with typed get and put helpers, where every getter
 * supplies a per-key fallback from a lazily filled static map. Each getter first calls the init
 * method for its type, which fills that map on first use, and then reads the stored value or the
 * fallback. The put helpers write through apply and need no init. Defaults are matched to keys by
 * array position, so the key arrays and the index branches in the init methods must stay in step.
 */
package com.velvedex.android.jsonconverter;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;

import java.io.File;
import java.util.TimeZone;
import java.util.TreeMap;

public class Preferences {
    private static TreeMap<String, Float> floatDefaults = new TreeMap<>();
    /**
     * Position matters: initFloatDefaults assigns defaults by index into this array, and the same
     * holds for every key array below.
     */
    public static final String[] floatKeys = {"FLOAT_TEST_CONVERT_SPEED"};

    private static TreeMap<String, Long> longDefaults = new TreeMap<>();
    public static final String[] longKeys = {"LONG_LAST_SHOWN_AD", "LONG_LAST_SHOWN_1ST_DAY_SALE"};

    private static TreeMap<String, String> stringDefaults = new TreeMap<>();
    public static final String[] stringKeys = {"STRING_DEFAULT_DIRECTORY"};

    private static TreeMap<String, Integer> intDefaults = new TreeMap<>();
    public static final String[] intKeys = {"INT_NUM_CONVERSION_SINCE_REVIEW_DIALOG", "INT_TIMES_SHOWN_REVIEW_DIALOG"};

    private static TreeMap<String, Boolean> booleanDefaults = new TreeMap<>();
    public static final String[] booleanKeys = {"IS_REPLACE_EXISTING_FILE", "IS_SHOWN_TEST_CONVERSION_STARTUP", "DID_USER_RATE", "DONT_SHOW_REVIEW_DIALAOG_AGAIN"};

    public static float getFloat(String key, Context context){
        initFloatDefaults();
        // A key with no entry in floatDefaults yields null, which fails unboxing to float with
        // NullPointerException; the same applies to the int, long and boolean getters.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, floatDefaults.get(key));
    }

    public static String getString(String key, Context context){
        initStringDefaults();
        // For a key missing from stringDefaults the fallback is simply null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, stringDefaults.get(key));
    }

    public static void putString(String key, Context context, String value){
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putFloat(String key, Context context, float value){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }

    public static Integer getInt(String key, Context context){
        initIntDefaults();
       return  PreferenceManager.getDefaultSharedPreferences(context).getInt(key, intDefaults.get(key));
    }

    public static long getLong(String key, Context context){
        initLongDefaults();
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, longDefaults.get(key));
    }


    public static boolean getBoolean(String key, Context context){
        initBooleanDefaults();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, booleanDefaults.get(key));
    }

    public static void putBoolean(String key, Context context, boolean value){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putLong(String key, Context context, long value){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void putInt(String key, Context context, int value){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }


    private static void initBooleanDefaults(){
        // Fills only the positions not yet present. Each call fills every remaining index in one
        // pass, so the map is either empty or complete, and later calls skip straight to the read.
        if(booleanDefaults.size() < booleanKeys.length){

            int size = booleanDefaults.size();

            for(int i =  size; i < booleanKeys.length; i++) {
                if (i == 0) {
                    booleanDefaults.put(booleanKeys[0], false);
                } else if (i == 1) {
                    booleanDefaults.put(booleanKeys[1], false);
                } else if (i == 2) {
                    booleanDefaults.put(booleanKeys[2], false);
                } else if (i == 3) {
                    booleanDefaults.put(booleanKeys[3], false);
                }
            }
        }
    }

    private static void initStringDefaults(){
        if(stringDefaults.size() < stringKeys.length){

            int size = stringDefaults.size();

            for(int i =  size; i < stringKeys.length; i++) {
                if (i == 0) {
                    // Fallback output folder: a JSON Converter directory under the external
                    // storage root, computed once on the first read.
                    stringDefaults.put(stringKeys[0], Environment.getExternalStorageDirectory() + File.separator + "JSON Converter");
                }
            }
        }
    }

    private static void initLongDefaults() {
        if(longDefaults.size() < longKeys.length){

            int size = longDefaults.size();

            for(int i =  size; i < longKeys.length; i++) {
                if (i == 0) {
                    // Fallback is one calendar day after the first read, in the device's time
                    // zone, which is normally 86,400,000 ms past that moment. It stays frozen in
                    // the map for the rest of the process, so later reads return the same value.
                    longDefaults.put(longKeys[0], new DateTime(org.joda.time
                            .DateTimeZone.forTimeZone(TimeZone.getDefault())).plusDays(1).getMillis());
                } else if (i == 1) {
                    longDefaults.put(longKeys[1], 0L);
                }
            }
        }
    }

    private static void initIntDefaults(){
        if(intDefaults.size() < intKeys.length){

            int size = intDefaults.size();

            for(int i =  size; i < intKeys.length; i++) {
                if (i == 0) {
                    intDefaults.put(intKeys[0], 0);
                } else if (i == 1) {
                    intDefaults.put(intKeys[1], 0);
                }
            }
        }
    }

    private static void initFloatDefaults(){
        if(floatDefaults.size() < floatKeys.length){

            int size = floatDefaults.size();

            for(int i =  size; i < floatKeys.length; i++) {
                if (i == 0) {
                    floatDefaults.put(floatKeys[0], 0.0f);
                }
            }
        }
    }
}
