/*
 * Loads a table of text strings from a classpath resource named after a locale, such as
 * /zc-en-US.txt, and formats them on request. The resource bytes are read whole and decoded with
 * the configured encoding, and each non-blank line becomes one entry, numbered from 0 in file
 * order. getStrings() builds one shared instance on first use from the static name and encoding,
 * so setResourceName() and setResourceEncoding() take effect only before that or when followed by
 * reload(). setLocale() checks that the resource exists, sets the name and reloads, and get()
 * fills %N markers from an argument array.
 */
package com.ixrilia.util;

import java.io.IOException;
import java.io.InputStream;

public final class Strings {
    
    private static final int BUFFER_CAPACITY_INCREMENT = 512;
    
    private static final char CARRIAGE_RETURN_CHAR = '\r';
    
    private static final String DEFAULT_LOCALE_NAME = "en-US";
    
    private static final char ESCAPE_CHAR = '\\';
    
    private static final int INITIAL_BYTE_BUFFER_SIZE = 1024;
    
    private static Strings instance;
    
    private static final char LINE_FEED_CHAR = '\n';
    
    private static final String LOCALE_RESOURCE_FILE_EXTENSION = ".txt";
    
    private static final String LOCALE_RESOURCE_FILE_PREFIX = "/zc-";
    
    /**
     * Null means the platform default charset decodes the resource.
     */
    private static String resourceEncoding;
    
    /**
     * A full resource path, not a locale code; null means the default /zc-en-US.txt.
     */
    private static String resourceName;
    
    private static final char VARIABLE_CHAR = '%';
    
    private String[] values;
    
    private Strings(String[] values) {
        super();
        
        this.values = values;
    }
    
    private static Strings createFromResource(String name) throws IOException {
        return createFromString(readResourceFully(name, resourceEncoding));
    }
    
    private static Strings createFromString(String string) {
        return new Strings(parseStrings(string, 0, 0));
    }
    
    private static Strings createNewStrings() {
        String name = resourceName;
        
        if (name == null) {
            name = localeToResource(DEFAULT_LOCALE_NAME).replace('_', '-');
        }
        
        try {
            return createFromResource(name);
        } catch (IOException exception) {
            // A missing or unreadable resource surfaces as an unchecked exception with no message.
            throw new RuntimeException();
        }
    }
    
    public static String getResourceEncoding() {
        return resourceEncoding;
    }
    
    public static String getResourceName() {
        return resourceName;
    }
    
    public static Strings getStrings() {
        if (instance == null) {
            instance = createNewStrings();
        }
        
        return instance;
    }
    
    private static String localeToResource(String locale) {
        return LOCALE_RESOURCE_FILE_PREFIX + locale + LOCALE_RESOURCE_FILE_EXTENSION;
    }
    
    /**
     * Splits on line feeds recursively: each call measures one line, then recurses for the rest
     * with key counting the non-empty lines so far, and the deepest call allocates the array at
     * that final count; entries are filled in while returning. For "ab\r\ncd" the first line
     * counts 2 once the carriage return is dropped, the next call starts on the line feed and
     * finds an empty line, and the result is {"ab", "cd"}. Blank lines take no index, and
     * recursion depth grows with the number of lines.
     */
    private static final String[] parseStrings(String string, int offset, int key) {
        if (offset < string.length()) {
            char terminal = 0;
            int count = 0;
            
            for (int index = offset; index < string.length(); index++) {
                char value = string.charAt(index);
                
                if (value == LINE_FEED_CHAR) {
                    break;
                } else {
                    terminal = value;
                    count++;
                }
            }
            
            // terminal holds the last character before the line feed, so only a carriage return
            // directly before it is removed.
            if (terminal == CARRIAGE_RETURN_CHAR) {
                count--;
            }
            
            if (count > 0) {
                key++;
            }
            
            String[] values = parseStrings(string, (offset + count) + 1, key);
            
            if (count > 0) {
                values[key - 1] = string.substring(offset, offset + count).intern();
            }
            
            return values;
        }
        
        return new String[key];
    }
    
    private static String readInputStreamFully(InputStream stream, String encoding) throws IOException {
        byte[] buffer = new byte[INITIAL_BYTE_BUFFER_SIZE];
        int count = 0;
        
        while (true) {
            int value = stream.read();
            
            // Reading stops only at end of stream, so the zero bytes of a multi-byte encoding
            // are kept.
            if (value != -1) {
                // The buffer grows by 512 bytes each time it fills, copying the old contents
                // across.
                if (count >= buffer.length) {
                    byte[] temporary = new byte[buffer.length + BUFFER_CAPACITY_INCREMENT];
                    System.arraycopy(buffer, 0, temporary, 0, buffer.length);
                    buffer = temporary;
                }
                
                buffer[count++] = (byte) value;
            } else {
                break;
            }
        }
        
        stream.close();
        
        // A null encoding decodes the bytes with the platform default charset.
        return (encoding == null) ? new String(buffer, 0, count) : new String(buffer, 0, count, encoding);
    }
    
    private static String readResourceFully(String name, String encoding) throws IOException {
        InputStream stream = Strings.class.getResourceAsStream(name);
        
        if (stream == null) {
            throw new IOException();
        }
        
        String value = readInputStreamFully(stream, encoding);
        
        try {
            stream.close();
        } catch (IOException exception) {}
        
        return value;
    }
    
    public static void setResourceEncoding(String encoding) {
        resourceEncoding = encoding;
    }
    
    public static void setResourceName(String name) {
        resourceName = name;
    }
    
    public String get(int key) {
        return get(key, (Object[]) null);
    }
    
    public String get(int key, int[] values) {
        Object[] operatives = null;
        
        if (values != null) {
            operatives = new Object[values.length];
            
            for (int index = 0; index < values.length; index++) {
                operatives[index] = new Integer(values[index]);
            }
        }
        
        return get(key, operatives);
    }
    
    /**
     * Returns null for a key outside the table or an unset entry. A backslash copies the next
     * character literally, and % followed by digits is replaced by operatives[N]; for "Score %0 of
     * %1" with {5, 10} the result is "Score 5 of 10".
     */
    public String get(int key, Object[] operatives) {
        if ((key < 0) || (key >= values.length)) {
            return null;
        }
        
        String value = values[key];
        
        if (value == null) {
            return null;
        }
        
        StringBuffer buffer = new StringBuffer();
        
        for (int iChar = 0; iChar < value.length(); iChar++) {
            char c = value.charAt(iChar);
            
            if (c == ESCAPE_CHAR) {
                // A backslash as the last character makes charAt throw
                // StringIndexOutOfBoundsException.
                c = value.charAt(++iChar);
                
                buffer.append(c);
            } else if (c == VARIABLE_CHAR) {
                StringBuffer indexString = new StringBuffer();
                
                for (int iChar2 = iChar + 1; iChar2 < value.length(); iChar2++) {
                    c = value.charAt(iChar2);
                    
                    if (!Character.isDigit(c)) {
                        break;
                    }
                    
                    indexString.append(c);
                    // Advancing iChar with each digit makes the outer loop resume just after the
                    // marker.
                    iChar++;
                }
                
                // A % with no digits leaves an empty string here, and parseInt throws
                // NumberFormatException.
                int index = Integer.parseInt(indexString.toString());
                
                if (operatives == null) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                
                buffer.append(operatives[index]);
            } else {
                buffer.append(c);
            }
        }
        
        return buffer.toString();
    }
    
    public String getLocale() {
        String name = getResourceName();
        
        if (name == null) {
            return DEFAULT_LOCALE_NAME;
        }
        
        // Cuts the fixed prefix and extension off the name, so "/zc-fr-FR.txt" gives "fr-FR"; this
        // assumes the name was built by localeToResource.
        name = name.substring(LOCALE_RESOURCE_FILE_PREFIX.length(), name.length() - LOCALE_RESOURCE_FILE_EXTENSION.length());
        
        return name;
    }
    
    public boolean isLocaleAvailable(String locale) {
        String name = localeToResource(locale);
        
        InputStream stream = Strings.class.getResourceAsStream(name);
        
        // The stream is opened only to test that it exists, and is closed again.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException exception) {}
        }
        return stream != null;
    }
    
    public void reload() {
        // Only this instance's table is replaced, built from the current static name and encoding.
        values = createNewStrings().values;
    }
    
    public void setLocale(String locale) {
        if (isLocaleAvailable(locale) == false) {
            throw new IllegalArgumentException();
        }
        
        setResourceName(localeToResource(locale));
        reload();
    }
    
}
