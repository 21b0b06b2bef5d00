/*
 * Names the host operating system kinds; OTHER covers any system name not starting with win, mac
 * or linux.
 */
package com.calvevo.controller.common;

public enum NBSOperatingSystem {
    MAC,
    WINDOWS,
    LINUX,
    OTHER
}
