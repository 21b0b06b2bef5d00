/*
 * Plain holder for one process's user, pid, name, CPU rate, vss, rss and state, each with a
 * non-null default.
 */
package com.calvevo.controller.monitor.collection;

public class NBSProcessInfo {
    public String user = "";
    public int pid = 0;
    public String name = "";
    public double cpuRate = 0.0D;
    public int vss = 0;
    public int rss = 0;
    public String state = "";
}
