package com.lucidworks.apollo.common.util;

/** Stand-in for the host's string helpers; hands on to commons-lang. */
public class StringUtils {
    public static boolean isEmpty(String s) { return org.apache.commons.lang.StringUtils.isEmpty(s); }
}
