package com.calvevo.controller.monitor.interation.crash;

import com.calvevo.controller.entity.NBSHarvestableObject;
import com.calvevo.controller.monitor.collection.NBSCommonData;

import java.util.ArrayList;

/**
 * The string getters read the NBSCommonData passed to the constructor, so it must be non-null
 * before any of them is called.
 */
public class NBSCrashData extends NBSHarvestableObject
{
    public long id = 0L;
    public long deltaTime = 0L;
    public String occurrenceTime = "";
    public String description = "";
    public String processName = "";
    public int pid = 0;
    public ArrayList<String> stacks = new ArrayList<>();
    //Store the metadata collected when crash occurs
    private NBSCommonData commonData = null;

    /**
     * NBSCrashData
     * @param commonData
     */
    public NBSCrashData(NBSCommonData commonData)
    {
        this.commonData = commonData;
    }

    /**
     * Returns ROM string
     * @return
     */
    public String getRomString()
    {
        //ROM total size
        long totalMB = commonData.romTotal / 1024;
        //ROM free size
        long freeMB = commonData.romFree / 1024;

        //ROM string
        String romString = String.format("%sM/%sM", freeMB, totalMB);

        // Both values are divided by 1024 and truncated, free first: free 1,048,576 and total
        // 2,097,152 give "1024M/2048M".
        return romString;
    }

    /**
     * Returns RAM string
     * @return
     */
    public String getRamString()
    {
        //RAM total size
        long totalMB = commonData.ramTotal / 1024;
        //RAM free size
        long freeMB = commonData.ramFree / 1024;

        //RAM string
        String ramString = String.format("%sM/%sM", freeMB, totalMB);

        return ramString;
    }

    /**
     * Returns CPU utilization string
     * @return
     */
    public String getCpuUserString()
    {
        // Raw value with no rounding, e.g. 12.5 gives "12.5%".
        return Double.toString(commonData.cpuUser) + '%';
    }

    /**
     * Returns memory string
     * @return
     */
    public String getMemoryString()
    {
        //Memory size(MB), rounded to two decimals
        double totalPss = Math.round(commonData.totalPss / 1024 * 100) / 100.0;
        //Total memory string
        String totalPssString = String.format("%sMB", totalPss);

        // Divided by 1024 and rounded to two decimals, e.g. 153600 gives "150.0MB".
        return totalPssString;
    }
}
