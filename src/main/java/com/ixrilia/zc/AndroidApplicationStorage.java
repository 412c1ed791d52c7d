package com.ixrilia.zc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An implementation of the {@link IStorage} interface used mainly for remembering the devices
 * you have last connected to.
 */
public final class AndroidApplicationStorage implements IStorage {

    private static final String TAG = "AndroidApplicationStorage";

    private static final String AUTO_CONNECT_ENABLED_PROPERTY = "zc-ac-enabled";
    private static final String LAST_IXRILIA_PREFIX = "zp.lc.";

    /**
     * One storage per application Context, which lives as long as the process anyway; an activity
     * or service passed in is never kept.
     */
    private static final Hashtable storages = new Hashtable();

    private final SharedPreferences preferences;

    private static final char SEPARATOR_CHAR = '|';
    private static final char ESCAPE_CHAR = '\\';

    private static final String IXRILIA_PREFERENCE_FILE = "com.ixrilia.zc.lzp";

    private AndroidApplicationStorage(Context context) {
        preferences = context.getSharedPreferences(IXRILIA_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns the same instance for repeated calls with Contexts of the same application; the
     * check-then-put is not atomic, so two threads racing on a new Context may each build one, and
     * the later put wins.
     */
    public static IStorage getStorage(Context context) {
        context = context.getApplicationContext();
        if (!storages.containsKey(context)) {
            storages.put(context, new AndroidApplicationStorage(context));
        }
        return (AndroidApplicationStorage) storages.get(context);
    }


    /**
     * Reverses the escape()'ing done by {@link #encode(java.lang.String) encode}.
     *
     * @param escaped Escaped string to decode.
     *
     * @return String with the escape characters stripped out.
     */
    private static String decode(String escaped) {
        // A trailing lone escape character makes charAt(++i) run past the end and throw
        // StringIndexOutOfBoundsException; encode never produces one.
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < escaped.length(); i++) {
            char currentChar = escaped.charAt(i);
            if(currentChar == ESCAPE_CHAR) {
                // whatever is after this character is fair game
                currentChar = escaped.charAt(++i);
            }
            result.append(currentChar);
        }

        return result.toString();
    }

    /**
     * Escapes the given string so that delimiters in the input will not be interpreted as special
     * characters after escaping.
     *
     * @param input String to be escaped.
     *
     * @return Escaped string.
     */
    private static String encode(String input) {
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            switch(currentChar) {
                case SEPARATOR_CHAR:
                case ESCAPE_CHAR:
                    result.append(ESCAPE_CHAR);
            }

            result.append(currentChar);
        }

        return result.toString();
    }


    public IStreamConnector getLastStreamConnector(int functionalityCode) {
        IStreamConnector connector = null;

        String storedValue = preferences.getString(LAST_IXRILIA_PREFIX + functionalityCode, null);
        if(storedValue != null) {
            // now look for the name/uri separator
            int index = storedValue.indexOf(SEPARATOR_CHAR);
            int priorIndex = index;
            while(index != -1) {
                // Each escape character in an encoded name escapes the one after it, so the
                // separator is escaped only when an odd number of them stands right before it.
                int escapes = 0;
                while(escapes < index && storedValue.charAt(index - 1 - escapes) == ESCAPE_CHAR) {
                    escapes++;
                }
                if(escapes % 2 == 0) {
                    //no escape characters, or escaped ones only, before SEPARATOR_CHAR; its not
                    //escaped, so we found the separator character

                    if(index < storedValue.length()) {
                        String name = decode(storedValue.substring(0, index));
                        String uri = decode(storedValue.substring(index + 1));

                        connector = DeviceFactory.getStreamConnector(name, uri);
                        // Setting index to -1 ends the loop once a connector has been built, even
                        // if it is null.
                        index = -1;
                    }
                }

                if(index != -1) {
                    priorIndex = index + 1;
                    index = storedValue.indexOf(SEPARATOR_CHAR, priorIndex);
                }
            }
        }

        return connector;
    }


    /**
     * This will always return an empty vector in this implementation.
     *
     * @return Empty vector.
     */
    public Vector getQuickStreamConnectorList() {
        return new Vector();
    }

    public boolean isAutoConnectEnabled() {
        return preferences.getBoolean(AUTO_CONNECT_ENABLED_PROPERTY, true);
    }


    public void setAutoConnectEnabled(boolean enabled) {
        preferences.edit().putBoolean(AUTO_CONNECT_ENABLED_PROPERTY, enabled).commit();
    }


    /**
     * A null connector clears the remembered device for this functionality code; otherwise the
     * value is stored as encode(name) + '|' + encode(uri).
     */
    public void setLastStreamConnector(int functionalityCode, IStreamConnector streamConnector) {
        String key = LAST_IXRILIA_PREFIX + functionalityCode;
        if(streamConnector == null) {
            preferences.edit().remove(key).commit();
        } else {

            try {
                // lets the IOException handler below compile
                if (false) {
                    throw (IOException) null;
                }
                StringBuffer storedValue = new StringBuffer()
                    .append(encode(streamConnector.getName()))
                    .append(SEPARATOR_CHAR)
                    .append(encode(streamConnector.getUri()));
                preferences.edit().putString(key, storedValue.toString()).commit();
            } catch (IOException e) {
                Log.e(TAG, "Error occurred while retrieving URI from connector", e);
            }
        }
    }
}
