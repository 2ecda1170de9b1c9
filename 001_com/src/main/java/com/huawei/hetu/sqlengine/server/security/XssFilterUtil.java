/*
 * Strips script blocks and tags, javascript: and vbscript: schemes, on-event attributes, eval and
 * expression calls, and every remaining angle bracket; null gives null.
 */
package com.huawei.hetu.sqlengine.server.security;

import java.util.regex.Pattern;

/**
 * Removes common cross-site scripting patterns from request values.
 */
public final class XssFilterUtil
{
    private static final Pattern[] PATTERNS = {
            Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
            Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("\\bon\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(eval|expression)\\s*\\((\\([^()]*\\)|[^()])*\\)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("[<>]")
    };

    private XssFilterUtil()
    {
    }

    public static String stripXss(String value)
    {
        if (value == null) {
            return null;
        }
        String previous;
        String stripped = value;
        // Passes repeat until nothing changes, because a removal can join a new match:
        // "javajavascript:script:" becomes "javascript:" after one pass and "" after the next.
        do {
            previous = stripped;
            for (Pattern pattern : PATTERNS) {
                stripped = pattern.matcher(stripped).replaceAll("");
            }
        }
        while (!stripped.equals(previous));
        return stripped;
    }
}
