/*
 * Mutable record of one ANR event: id, delta and occurrence times, and one list entry per stack
 * line.
 */
package com.calvevo.controller.monitor.interation.anr;

import com.calvevo.controller.entity.NBSHarvestableObject;

import java.util.ArrayList;

public class NBSAnrData extends NBSHarvestableObject
{
    public long id = 0L;
    public long deltaTime = 0L;
    public long occurrenceTime = 0L;
    public ArrayList<String> stack = new ArrayList<>();
}
