package com.lucidworks.connectors.models;

/** Stand-in for the host's job status. */
public class JobStatus {
    public enum State { RUNNING, FINISHED }
}
