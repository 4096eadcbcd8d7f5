/*
 * Splits a file path at its last '/' or '\' with a single regex, returning the part after it as
 * the name and the part before it as the parent, or null when there is no separator.
 */
package com.quasaren.rallye.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe s'occupant de traiter des chaines de caractères. ici juste utilisé pour les Chemins
 */
public class Strings {

    /**
     * The greedy first group makes the split fall on the last separator: "a/b/c.txt" gives "a/b"
     * and "c.txt".
     */
    private static final Pattern lastName = Pattern.compile("(.*)[/\\\\](.*)");

    /**
     * Retourne le dernier nom d'un Path
     * @param pPath le chemin du fichier
     * @return le nom du fichier, qui n'est donc pas le nom du dossier parent
     */
    public static String getLastNameOfPath(String pPath) {
        Matcher match = lastName.matcher(pPath);
        // A trailing separator, as in "a/b/", gives an empty name.
        if (match.matches()) {
            return match.group(2);
        } else {
            return null;
        }
    }

    /**
     * Uses the same match and returns the text before the last separator, so "a\b" gives "a".
     */
    public static String getParentPath(String path) {
        Matcher match = lastName.matcher(path);
        if (match.matches()) {
            return match.group(1);
        } else {
            return null;
        }
    }

}
