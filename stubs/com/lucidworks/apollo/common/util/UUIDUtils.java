package com.lucidworks.apollo.common.util;

import java.util.UUID;

/** Stand-in for the host's id helpers. */
public class UUIDUtils {
    public static String randomId() { return UUID.randomUUID().toString(); }
}
