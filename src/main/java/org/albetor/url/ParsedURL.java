/*
 * Holds a URL's characters in a mutable buffer together with a map from each part to a half-open
 * range, where x is the first index and y is one past the last. Getters slice the buffer by those
 * ranges, while set, remove and lowerCase edit the buffer in place. set (and remove through it)
 * keeps later ranges valid by shifting every part that follows the changed one in Part.getOrder,
 * which is the left-to-right order of parts in the text. toString rebuilds a URL from the part
 * strings and fixed separators rather than returning the buffer.
 */
package org.albetor.url;

import android.graphics.Point;

import java.util.HashMap;
import java.util.Map;

public class ParsedURL implements URLConstants {
    private final StringBuilder urlChars;
    private final Map<Part, Point> parts;

    /**
     * Keeps the given builder and map themselves, not copies, so edits made through this object
     * are seen by anyone else holding them.
     */
    public ParsedURL(StringBuilder urlChars, Map<Part, Point> parts) {
        this.urlChars = urlChars;
        this.parts = parts;
    }

    public ParsedURL(char[] urlChars, Map<Part, Point> parts) {
        this.urlChars = new StringBuilder();
        this.urlChars.append(urlChars);
        this.parts = parts;
    }

    /**
     * Returns the live buffer; editing it directly does not update the stored ranges.
     */
    public StringBuilder getChars() {
        return urlChars;
    }

    public String getHost() {
        return getString(Part.HOST);
    }

    /**
     * Walks the parts that come before the given one in text order and returns the end index of
     * the last one present, or -1 if none is. With HOST at (12,13) and no PORT, asking before PORT
     * yields 13.
     */
    public int getInsertionPointBefore(Part part) {
        Point point = null;
        for (Part otherPart : Part.getOrder()) {
            if (otherPart == part)
                break;
            Point otherPoint = parts.get(otherPart);
            if (otherPoint != null) {
                point = otherPoint;
            }
        }
        if (point == null) {
            return -1;
        }
        return point.y;
    }

    public int getLength(Part part) {
        Point point = parts.get(part);
        if (point == null) {
            return -1;
        }
        return point.y - point.x;
    }

    public String getPassword() {
        return getString(Part.PASSWORD);
    }

    public String getPath() {
        return getString(Part.PATH);
    }

    public String getPort() {
        return getString(Part.PORT);
    }

    public String getProtocol() {
        return getString(Part.PROTOCOL);
    }

    public String getQuery() {
        return getString(Part.QUERY);
    }

    public Point getRange(Part part) {
        return parts.get(part);
    }

    public String getRef() {
        return getString(Part.REF);
    }

    public String getString(Part part) {
        Point point = parts.get(part);
        return point == null ? null : urlChars.substring(point.x, point.y);
    }

    public String getUser() {
        return getString(Part.USER);
    }

    public void lowerCase(Part... parts) {
        for (Part part : parts) {
            Point range = getRange(part);
            for(int x = range.x; x < range.y; x++) {
                urlChars.setCharAt(x, Character.toLowerCase(urlChars.charAt(x)));
            }
        }
    }

    /**
     * Copies both the buffer and every Point, so editing the copy leaves this instance's text and
     * ranges unchanged.
     */
    public ParsedURL newInstance() {
        Map<Part, Point> theCopy = new HashMap<>();
        for (Map.Entry<Part, Point> entry : parts.entrySet()) {
            theCopy.put(entry.getKey(), new Point(entry.getValue()));
        }
        return new ParsedURL(new StringBuilder(urlChars), theCopy);
    }

    public void remove(Part part) {
        Point point = parts.get(part);
        if (point != null) {
            set(part, ""); // deletes the text and shifts the ranges of the later parts
            parts.remove(part);
        }
    }

    /**
     * Writes value over the part's range, or inserts it after the nearest earlier part when the
     * part is absent; separators such as ':' or '?' are not added. A null value changes nothing.
     */
    public void set(Part part, String value) {
        if (value == null) return;
        int diff = value.length();
        Point point = parts.get(part);
        if (point == null) {
            int p = getInsertionPointBefore(part);
            parts.put(part, new Point(p, p + value.length()));
            urlChars.insert(p, value);
        } else {
            urlChars.replace(point.x, point.y, value);
            // For HOST at (12,13) set to a 7-character value, diff is 7-1=6 and the range becomes
            // (12,19).
            diff = value.length() - (point.y - point.x);
            point.y = point.x + value.length();
        }
        // shift the ranges of all parts that come after the changed one
        boolean shift = false;
        // Only parts after the changed one in getOrder are shifted, so in the example above PORT,
        // PATH, REF and QUERY move by 6 while USER and PASSWORD stay put.
        for (Part otherPart : Part.getOrder()) {
            if (shift) {
                Point otherPoint = parts.get(otherPart);
                if (otherPoint != null) {
                    otherPoint.x += diff;
                    otherPoint.y += diff;
                }
            } else if (otherPart == part) {
                shift = true;
            }
        }
    }

    @Override
    public String toString() {
        // Each optional part is written with its separator only when present, so the result can
        // differ from the buffer's text.
        StringBuilder newUrl = new StringBuilder();
        newUrl.append(getProtocol()).append("://");
        if (parts.containsKey(Part.USER)) {
            newUrl.append(getUser());
            if (parts.containsKey(Part.PASSWORD)) {
                newUrl.append(":").append(getPassword());
            }
            newUrl.append("@");
        }

        newUrl.append(getHost());

        if (parts.containsKey(Part.PORT)) {
            newUrl.append(":").append(getPort());
        }

        if (parts.containsKey(Part.PATH)) {
            newUrl.append(getPath());
        }

        if (parts.containsKey(Part.REF)) {
            newUrl.append("#").append(getRef());
        }

        if (parts.containsKey(Part.QUERY)) {
            newUrl.append("?").append(getQuery());
        }

        return newUrl.toString();
    }
}
