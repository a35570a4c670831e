/*
 * Rewrites a string through an ordered list of whole-value regex rules, tied to an id and an
 * attribute name that defaults to "id". addRegex anchors and appends each rule, and transform
 * applies them in insertion order, feeding each rule's output into the next until a rule flagged
 * as last fires.
 */
package com.allerel.atlorder.order;

import java.util.ArrayList;
import java.util.List;

public class ReplaceFunction {

    private String m_id;
    private String m_attribute;
    List<Regex> m_regexes = new ArrayList<>();

    public ReplaceFunction(String id) {
        if (id == null) {
            throw new IllegalArgumentException("'id' can not be null.");
        }
        m_id = id;
        m_attribute = "id";
    }

    public void setAttribute(String m_attribute) {
        // A null argument keeps the current attribute rather than clearing it.
        if (m_attribute != null) {
            this.m_attribute = m_attribute;
        }
    }

    public String getId() {
        return m_id;
    }

    public String getAttribute() {
        return (m_attribute != null) ? m_attribute : "id";
    }

    public void addRegex(String match, String replace, boolean last) {
        if (match == null || replace == null) {
            return;
        }
        // Anchor the pattern so it has to match the whole value.
        if (!match.startsWith("^")) {
            match = "^" + match;
        }
        if (!match.endsWith("$")) {
            match = match + "$";
        }
        m_regexes.add(new Regex(match, replace, last));
    }

    /**
     * Example: with rules a.* -> X and X -> Y, neither last, "abc" becomes "X" then "Y"; had the
     * first been last, the result would stop at "X". Rules that do not match are skipped and never
     * end the loop.
     */
    public String transform(String value) {
        for (Regex regex : m_regexes) {
            if (value.matches(regex.getMatch())) {
                value = value.replaceAll(regex.getMatch(), regex.getReplace());
                if (regex.isLast()) {
                    break;
                }
            }
        }
        return value;
    }

    private class Regex {

        private String m_match;
        private String m_replace;
        private boolean m_last;

        public Regex(String match, String replace, boolean last) {
            m_match = match;
            m_replace = replace;
            m_last = last;
        }

        public String getMatch() {
            return m_match;
        }

        public String getReplace() {
            return m_replace;
        }

        public boolean isLast() {
            return m_last;
        }
    }
}
