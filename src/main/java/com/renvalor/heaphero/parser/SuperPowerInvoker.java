/*
 * Runs the Super Power heap analysis on a worker thread and waits for its result with a time
 * limit. invoke starts a SuperPowerInvoker whose run reads and analyzes the dump through Main and
 * publishes either HeapStats or a Throwable through volatile fields. sleepTillExecutionOrExit
 * polls those fields every 300 ms until one is set or TOTAL_WAIT_TIME passes. If the analysis
 * fails, a .phd path is rejected with a user message; otherwise the dump is converted by HprofConv
 * as an Android dump and analyzed again. cleanup resets a static JClass cache between analyses.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.hprofconverter.HprofConv;
import com.renvalor.heaphero.superpower.Main;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuperPowerInvoker extends Thread {
    public static final Logger s_logger = LogManager.getLogger(SuperPowerInvoker.class);

    /**
     * 10 × 1024 × 1024 × 1024 = 10,737,418,240 bytes. The L suffixes keep the product in long,
     * because in int arithmetic it would overflow.
     */
    public static final long LARGE_FILE_SIZE = 10L * 1024L * 1024L * 1024L;

    public String filePath;
    /**
     * hs and error are volatile because the worker writes them and the polling thread reads them.
     * filePath is set before start(), and start() makes it visible to run().
     */
    public volatile HeapStats hs;
    public volatile Throwable error;

    /**
     * Every Throwable goes into the fallback below, including the timeout IllegalStateException.
     * The .phd test is case-sensitive for exactly ".phd" and ".PHD", so "dump.Phd" instead goes on
     * to the Android attempt.
     */
    public static HeapStats invoke(String filePath) throws Throwable {
        try {
            SuperPowerInvoker thread = new SuperPowerInvoker(filePath);
            thread.start();
            return sleepTillExecutionOrExit(thread);
        } catch (Throwable e) {
            s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
            if (filePath.contains(".phd") || filePath.contains(".PHD")) {
                throw new IllegalArgumentException("It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.");
            }
            HeapStats androidHS = invokeAndroidHeapDump(filePath);
            if (androidHS != null) {
                return androidHS;
            }
            // The Android attempt returns null on any failure, so the caller sees the original
            // analysis error rather than the conversion error.
            throw e;
        }
    }

    /**
     * invoke(String) for the metadata's dump; the result also carries the heap the stats describe.
     */
    public static Pair<Heap, HeapStats> invoke(HDMetaData metaData) throws Throwable {
        HeapStats stats = invoke(metaData.getLocalFilePath());
        return new Pair<>(stats.heap, stats);
    }

    public static void cleanupResources(Pair<Heap, HeapStats> result) {
        // A null result is allowed; cleanup behaves the same whatever it receives.
        cleanup(result != null ? result.el1 : null);
    }

    public static HeapStats invokeAndroidHeapDump(String androidFilePath) {
        // The converted dump sits next to the input, for example "/tmp/a.hprof" becomes
        // "/tmp/a.hprof-convJava.hprof", and the finally block deletes it whether conversion and
        // analysis succeed or fail.
        String javaFilePath = generateJavaFilepath(androidFilePath);
        try {
            String[] args = { androidFilePath, javaFilePath };
            HprofConv.main(args);
            s_logger.info("Sucessfully converted to Java heap dump!");
            SuperPowerInvoker thread = new SuperPowerInvoker(javaFilePath);
            thread.start();
            return sleepTillExecutionOrExit(thread);
        } catch (Throwable e) {
            s_logger.error("Failed in invokeAndroidHeapDump: " + ExceptionUtil.getDetails(e));
            return null;
        } finally {
            FileUtil.delete(javaFilePath);
        }
    }

    public static String generateJavaFilepath(String androidFilePath) {
        return androidFilePath + "-convJava.hprof";
    }

    public static void setMinReportedPercent(File dumpFile, Flags flags) {
    }

    public SuperPowerInvoker(String filePath) {
        this.filePath = filePath;
    }

    public void runNoExceptionHandling(Flags flags) throws Throwable {
        File dumpFile = new File(filePath);
        if (dumpFile.length() > LARGE_FILE_SIZE) {
            /* Large dumps only report the bigger percentage details */
            flags.minReportedPercent = 1d;
        }
        // Exceptions from reading or analysis leave this method uncaught, so run can examine them
        // and retry.
        Heap heap = Main.readDump(dumpFile, flags);
        HeapStats stats = Main.analyzeDump(heap, flags);
        stats.flags = flags;
        // hs is assigned last, after flags are stored. The volatile write therefore publishes
        // fully populated stats, and the poller never sees a result without its flags.
        hs = stats;
    }

    @Override
    public void run() {
        // A single Flags instance is shared by the first attempt and the retry, so the retry keeps
        // any minReportedPercent change and adds only the pointer size.
        Flags flags = new Flags("2.0", true);
        try {
            runNoExceptionHandling(flags);
        } catch (RuntimeException re) {
            // The retry happens only for a RuntimeException whose message contains that exact
            // text. A failure of any kind on the retry becomes the reported error.
            if (re.getMessage() != null && re.getMessage().contains("with -hprof_pointer_size 8 command line flag")) {
                /*
                 * The dump needs 8-byte pointers, so parse it again with that size.
                 */
                try {
                    flags.hprofPointerSize = 8;
                    runNoExceptionHandling(flags);
                    return;
                } catch (Throwable e) {
                    error = e;
                }
            } else {
                error = re;
            }
        } catch (Throwable e) {
            error = e;
        }
    }

    /* In case of Enterprise product, allowed webwait time = 4 hours */
    public static final long TOTAL_WAIT_TIME = (!AppOffering.isEnterprise()) && (!AppOffering.isEnterpriseHosted()) ? 10l * 60l * 1000l : 4l * 3600l * 1000l;

    /**
     * error is checked before hs, and the first check comes after a 300 ms sleep. A run can
     * overshoot the limit by up to one sleep. On timeout the worker is interrupted and the caller
     * receives an IllegalStateException carrying UserErrorUtil.INCREASE_XMX.
     */
    public static HeapStats sleepTillExecutionOrExit(SuperPowerInvoker thread) throws Throwable {
        long startTime = System.currentTimeMillis();
        long elapsedTime = System.currentTimeMillis() - startTime;
        while (elapsedTime <= TOTAL_WAIT_TIME) {
            Thread.sleep(300);
            if (thread.error != null) {
                throw thread.error;
            }
            if (thread.hs != null) {
                return thread.hs;
            }
            elapsedTime = System.currentTimeMillis() - startTime;
        }
        thread.interrupt();
        s_logger.error("Max wait time has elapsed. Will not process request any more. Waited for (ms)" + TOTAL_WAIT_TIME);
        throw new IllegalStateException(UserErrorUtil.INCREASE_XMX);
    }

    /**
     * Resets the cached primitive array classes. The given stats are left untouched.
     * 
     * @param hs
     */
    public static void cleanup(HeapStats hs) {
        // A fresh array replaces the shared static one, so entries cached during the previous
        // analysis are no longer reachable from it.
        JClass.PRIMITIVE_ARR_CLASSES = new JClass[8];
    }
}
