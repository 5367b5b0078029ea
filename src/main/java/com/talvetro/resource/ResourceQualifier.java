/*
 * Parses directory names into three qualifier parts and compares them with a device's qualifiers.
 * The part iterator walks language, screen size and density in that order.
 */
package com.talvetro.resource;

import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers of a resource directory or of the device, in a fixed order of parts: language
 * (zh_CN, zh_TW, en_US), screen size (small, normal, large, xlarge) and density (ldpi, mdpi, hdpi,
 * xhdpi). A part that is not given is null and matches anything.
 */
final class ResourceQualifier {
    private static final List<List<String>> VALUES = Arrays.asList(
            Arrays.asList("zh_CN", "zh_TW", "en_US"),
            Arrays.asList("small", "normal", "large", "xlarge"),
            Arrays.asList("ldpi", "mdpi", "hdpi", "xhdpi"));

    String language;
    String screenSize;
    String density;

    /**
     * Cursor for hasNextPart and nextPart, one per object; resetIterator moves it back to
     * language.
     */
    private int iterator;

    /**
     * Reads names such as "drawable", "drawable-hdpi" or "string-en_US-large". Returns null when a
     * qualifier is unknown or its part is given twice.
     */
    static ResourceQualifier fromDirectoryName(final String name) {
        final ResourceQualifier q = new ResourceQualifier();
        final String[] tokens = name.split("-");
        // Starts at 1 to skip the resource type before the first dash, and qualifiers may come in
        // any order. E.g. "string-en_US-large" sets language and screen size, "drawable-hdpi-mdpi"
        // returns null for a second density, and "drawable" leaves every part null.
        for (int i = 1; i < tokens.length; i++) {
            final String token = tokens[i];
            if (VALUES.get(0).contains(token) && q.language == null) {
                q.language = token;
            } else if (VALUES.get(1).contains(token) && q.screenSize == null) {
                q.screenSize = token;
            } else if (VALUES.get(2).contains(token) && q.density == null) {
                q.density = token;
            } else {
                return null;
            }
        }
        return q;
    }

    void setLanguage(final String language) {
        this.language = language;
    }

    void setScreenSize(final String screenSize) {
        this.screenSize = screenSize;
    }

    void setDensity(final String density) {
        this.density = density;
    }

    /** The part at 0 (language), 1 (screen size) or 2 (density); null when not given. */
    String getPart(final int index) {
        // Any index other than 0 or 1 gives density.
        return index == 0 ? language : index == 1 ? screenSize : density;
    }

    /** True when some part is given on both sides with different values. */
    boolean conflictsWith(final ResourceQualifier other) {
        for (int i = 0; i < VALUES.size(); i++) {
            final String mine = getPart(i);
            final String theirs = other.getPart(i);
            // A null part on either side matches anything; e.g. en_US with hdpi against en_US,
            // large and mdpi conflicts only on density.
            if (mine != null && theirs != null && !mine.equals(theirs)) {
                return true;
            }
        }
        return false;
    }

    void resetIterator() {
        iterator = 0;
    }

    boolean hasNextPart() {
        return iterator < VALUES.size();
    }

    String nextPart() {
        // Returns the current part and advances. A call after hasNextPart turns false gives
        // density again, since getPart maps every index from 2 up to it.
        return getPart(iterator++);
    }

    /** The index of the part that nextPart() will return. */
    int partIndex() {
        return iterator;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < VALUES.size(); i++) {
            if (getPart(i) != null) {
                // Joins the given parts with "-" in fixed order and with no type prefix; e.g.
                // zh_TW and xhdpi give "zh_TW-xhdpi", and no parts give an empty result.
                sb.append(sb.length() == 0 ? "" : "-").append(getPart(i));
            }
        }
        return sb.toString();
    }
}
