/*
 * Lists entries of a class path folder by scanning every folder and jar on the class path that
 * contains it.
 */
package com.prirarix.bridge.datasource.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Lists class path entries.
 */
public class ResourceUtils {

    /**
     * Returns the names of the entries directly inside a class path folder (such as "/sql") whose
     * names match the regex, gathered from every class path folder and jar holding that folder.
     * Returns null when there are none.
     */
    public static List<String> findEntries(String folder, String regex) throws IOException, URISyntaxException {
        // Leading and trailing slashes are trimmed because ClassLoader.getResources takes names
        // without a leading slash; for example, "/sql/" becomes "sql".
        String path = folder.replaceAll("^/+", "").replaceAll("/+$", "");
        Pattern pattern = Pattern.compile(regex);
        List<String> names = new ArrayList<>();
        ClassLoader classLoader = ResourceUtils.class.getClassLoader();
        // Yields one URL for each class path root that holds the folder.
        Enumeration<URL> urls = classLoader.getResources(path);
        for (URL url : Collections.list(urls)) {
            if ("file".equals(url.getProtocol())) {
                // Only plain files are kept. A null result, returned when the path cannot be
                // listed, is skipped.
                File[] files = new File(url.toURI()).listFiles(File::isFile);
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    addName(names, file.getName(), pattern);
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                // With caching off, the JarFile belongs to this connection alone, so closing it in
                // the try block affects no other user.
                connection.setUseCaches(false);
                try (JarFile jarFile = connection.getJarFile()) {
                    String prefix = path + "/";
                    for (JarEntry entry : Collections.list(jarFile.entries())) {
                        String name = entry.getName();
                        // Keeps direct children only: "sql/a.sql" passes, while "sql/x/b.sql" has
                        // another slash after the prefix and is skipped.
                        if (!entry.isDirectory() && name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0) {
                            addName(names, name.substring(prefix.length()), pattern);
                        }
                    }
                }
            }
        }
        // Returns null instead of an empty list, so callers must check for null.
        return names.isEmpty() ? null : names;
    }

    private static void addName(List<String> names, String name, Pattern pattern) {
        // The whole name must match, so ".*\\.sql" accepts "a.sql" but not "a.sql.bak". A name
        // found under several roots is kept only once, in the order it was first seen.
        if (pattern.matcher(name).matches() && !names.contains(name)) {
            names.add(name);
        }
    }
}
