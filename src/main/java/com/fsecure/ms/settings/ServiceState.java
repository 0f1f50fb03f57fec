/*
 * Five licence states, stored by name as text, so renaming one stops saved values from being read.
 */
package com.fsecure.ms.settings;

/**
 * The licence state the licence server last reported.
 */
public enum ServiceState {
    Undefined,
    Free,
    Trial,
    Subscribed,
    Expired
}
