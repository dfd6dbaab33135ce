package com.safedk.gradleplugin.utils;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code Version} class represents a version string in the following pattern <br>
 * <code> major.minor.patch-suffix</code>  <br>
 * e.g 1.2.3-fix <br>
 * It helps with compare, sort.
 */
public class Version implements Comparable<Version> {
    private int patch = 0;
    private int minor = 0;
    private int major = 0;
    private String suffix = null;

    /**
     * Default Constructor. creates a version of 0.0.0
     */
    public Version() {
    }

    /**
     * Constructs a Version using the values of the parameters.
     */
    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Constructs Version from a string with pattern major.minor.patch (e.g 0.0.1), optionally followed by a suffix
     * @throws Exception if the string does not contain a version
     */
    public Version(String version) throws Exception {
        // find() accepts a version embedded in other text. Dashes after the patch number are
        // skipped, and the suffix runs up to the first whitespace. For example, "v1.2.3-fix" gives
        // 1, 2, 3, "fix". A digit run beyond int range makes parseInt throw NumberFormatException,
        // not ParseException.
        Pattern regex = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[\\-]*(\\S*)");
        Matcher m = regex.matcher(version);
        if (m.find()){
            major = Integer.parseInt(version.substring(m.start(1), m.end(1)));
            minor = Integer.parseInt(version.substring(m.start(2), m.end(2)));
            patch = Integer.parseInt(version.substring(m.start(3), m.end(3)));
            suffix = version.substring(m.start(4), m.end(4));
            // An empty suffix is stored as null so "1.2.3" equals new Version(1, 2, 3) and
            // toString prints no dash.
            if (suffix.equals("")){
                suffix = null;
            }
        } else {
            throw new ParseException("Failed to parse version "+version, 0);
        }
    }

    public Version(int major, int minor, int patch, String suffix) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.suffix = suffix;
    }

    /**
     * Returns the string representation of the {@code Version}.
     * <code> major.minor.patch</code> e.g 1.2.3, or <code> major.minor.patch-suffix</code> when a suffix is set
     */
    public String toString(){
        if (suffix != null) {
            return String.format("%d.%d.%d-%s", major, minor, patch, suffix);
        }
        return String.format("%d.%d.%d", major, minor, patch);
    }


    /**
     * allow comparing two versions: {@code v1} > {@code v2}  <br>
     * comparing major versions first, then minor then patch, then suffix (a version without suffix is greater)
     */
    @Override
    public int compareTo(Version otherVersion) {
        // Only the sign of the result matters. Each field is checked in order and the first
        // difference decides.
        if (major != otherVersion.major)
            return major - otherVersion.major;
        if (minor != otherVersion.minor)
            return minor - otherVersion.minor;
        if (patch != otherVersion.patch)
            return patch - otherVersion.patch;

        // A version without a suffix ranks above any suffixed one, so 1.2.3 > 1.2.3-beta. Two
        // suffixes compare as plain strings, so "rc10" < "rc9".
        if ((suffix == null) && (otherVersion.suffix == null)) {
            return 0;
        } else if (suffix == null) {
            return 1;
        } else if (otherVersion.suffix == null) {
            return -1;
        }

        return suffix.compareTo(otherVersion.suffix);
    }

    /**
     * If the string cannot be parsed, the result is 0, the same as equal.
     */
    public int compareTo(String otherVersion){
        try {
            Version ov = new Version(otherVersion);
            return this.compareTo(ov);
        } catch (Exception e){
            return 0;
        }
    }

    public static void main(String...args) throws Exception {
        Version v = new Version("1.2.41");
        Version v2 = new Version("1.2.41");
        System.out.println(v.toString());
        System.out.println(v.compareTo(v2) );

    }
}
