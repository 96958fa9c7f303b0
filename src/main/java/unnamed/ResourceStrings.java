/*
 * Loads a resource file of UTF strings into a static list, choosing the file by the first two
 * letters of the device locale with an English fallback. getString then returns entries by
 * zero-based position, so loadResources must run before any getString call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class loads resource file, containing unicode strings with language as suffix and returns string by request
 */

public class ResourceStrings {

    /**
     * Null until loadResources runs; each load replaces the whole list.
     */
    private static Vector strings;
    //LOAD
    public static void loadResources(String resourceName) {
        strings = new Vector();
        InputStream in = null;
        String locale = System.getProperty("microedition.locale");
        String lang = null;
        // A locale of "ru-RU" gives "ru"; a null or one-character locale leaves lang null, which
        // resourcePath turns into "en".
        if (locale != null && locale.length() >= 2) {
            lang = locale.substring(0, 2);
        }
        System.out.println("Locale: " + locale);
        System.out.println("Language: " + lang);
        // With name "strings" and lang "ru", "/strings.ru.res" is tried first, then
        // "/strings.en.res".
        if ((in = Runtime.getRuntime().getClass().getResourceAsStream(resourcePath(resourceName, lang))) == null) {
            in = Runtime.getRuntime().getClass().getResourceAsStream(resourcePath(resourceName, null));
        }
        DataInputStream ds = new DataInputStream(in);
        try {
            // The loop ends only through an IOException, such as end of data; strings read before
            // it are kept, each at its position in the file.
            while (true) {
                String string = ds.readUTF();
                System.out.println(strings.size() + " " + string);
                strings.addElement(string);
            }
        } catch (IOException ex) {
            // end of data reached
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeEx) {
                }
            }
        }
    }

    //CONSTRUCT RESOURCE FILENAME
    private static String resourcePath(String path, String lang) {
        if (lang == null) {
            lang = "en";
        }
        return "/" + path + "." + lang + ".res";
    }

    public static String getString(int id) {
        System.out.println("Request " + id);
        // An id outside the loaded range makes elementAt throw.
        return (String)strings.elementAt(id);
    }
}
