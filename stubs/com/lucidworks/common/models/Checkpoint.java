package com.lucidworks.common.models;

import java.util.Map;

/** Stand-in for the host's checkpoint: the parameters a finished run leaves for the next. */
public record Checkpoint(Map<String, Object> getParams) {}
