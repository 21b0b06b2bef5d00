package com.calvevo.controller.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.util.NBSStringUtil;

import java.io.File;

import org.junit.Test;

/**
 * 启动前的环境检查：版本比较、文件、命令行工具与单实例
 */
public class NBSGlobalsTest {

    @Test
    public void versionCompareOrdersByNumericParts() {
        // Parts compare as numbers, so 10 is greater than 9; a plain string comparison would order
        // these the other way.
        assertTrue(NBSStringUtil.versionCompare("1.2.10", "1.2.9") > 0);
        assertTrue(NBSStringUtil.versionCompare("17.0.15", "1.8") > 0);
        assertTrue(NBSStringUtil.versionCompare("1.7.0", "1.8") < 0);
        // Missing trailing parts count as zero, so "1.2" equals "1.2.0".
        assertTrue(NBSStringUtil.versionCompare("1.2", "1.2.0") == 0);
        assertTrue(NBSStringUtil.versionCompare("", "1.2.0") < 0);
    }

    @Test
    public void environmentChecksFindToolsAndAgentApk() {
        assertTrue(NBSGlobals.checkCommandLineEnvironment());
        assertTrue(NBSGlobals.checkFileExistence());
        File apk = new File(NBSGlobals.CONTROLLER_AGENT_APK);
        File moved = new File(apk.getPath() + ".moved");
        // Hiding the agent apk must make the check fail; the finally block puts it back so later
        // tests still find it.
        assertTrue(apk.renameTo(moved));
        try {
            assertFalse(NBSGlobals.checkFileExistence());
        } finally {
            assertTrue(moved.renameTo(apk));
        }
    }

    @Test
    public void onlyOneControllerInstance() {
        assertTrue(NBSGlobals.checkServerAndPort());
        // The first call succeeds and a second call in the same JVM must fail: a machine runs one
        // controller.
        assertFalse(NBSGlobals.checkServerAndPort());
    }
}
