/*
 * Names the reasons an action can be raised for, each with a display label, and maps free-text
 * problem descriptions onto them. getActionReason checks fixed phrases, and contains tests whether
 * a tag string already holds any label.
 */
package com.renvalor.ycrash.entity.m3;

public enum M3ActionReasons {

    GC("GC Problems"),
    THREAD_DUMP("Thread Problems"),
    CPU_UTILIZATION("High CPU Consumption"),
    MEMORY_UTILIZATION("High Memory Consumption"),
    SYSTEM_TIME("System time is very high"),
    WAITING_TIME("Waiting time is very high"),
    STOLEN_CPU_TIME("Stolen CPU time is high"),
    SOFTWARE_INTERRUPT("Software Interrupt is high"),
    HARDWARE_INTERRUPT("Hardware Interrupt is high"),
    NICE("Nice value is high"),
    SYS_GREATERTHAN_USER_TIME("System time is > user time"),
    MEMORY_WARNING("Free memory is less than 10%"),
    MEMORY_DANGER("Free memory is less than 5%"),
    SWAP_MEMORY("Used SWAP more than 10%"),
    TOP("Top unknown reason");

    /**
     * setReason changes the label on the shared constant, so getReason and contains see the new
     * text everywhere afterwards.
     */
    private String reason;

    M3ActionReasons(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Phrases are tested in order and the first match wins, so a description holding both the CPU
     * phrase and a memory phrase gives CPU_UTILIZATION; the 10% free memory phrase is checked
     * before the 5% one. A null description throws inside the try and, like no match, yields TOP.
     * GC and THREAD_DUMP are never returned here.
     */
    public static M3ActionReasons getActionReason(String problemDescription) {

        try {
            if (problemDescription.contains("CPU usage is greater than ")) {
                return CPU_UTILIZATION;
            }

            if (problemDescription.contains("Memory usage is greater than ")) {
                return MEMORY_UTILIZATION;
            }

            if (problemDescription.contains("System(sys) time is very high. ")) {
                return SYSTEM_TIME;
            }

            if (problemDescription.contains("Waiting(wa) time is very high. ")) {
                return WAITING_TIME;
            }

            if (problemDescription.contains("Stolen (st) CPU time is very high. ")) {
                return STOLEN_CPU_TIME;
            }

            if (problemDescription.contains("Software Interrupts(si) time is very high. ")) {
                return SOFTWARE_INTERRUPT;
            }

            if (problemDescription.contains("Hardware Interrupts(hi) time is very high. ")) {
                return HARDWARE_INTERRUPT;
            }

            if (problemDescription.contains("Nice(ni) value is very high. ")) {
                return NICE;
            }

            if (problemDescription.contains("System(sys) time is greater than User(us) time. ")) {
                return SYS_GREATERTHAN_USER_TIME;
            }

            if (problemDescription.contains("Free memory is less than 10% of total memory. ")) {
                return MEMORY_WARNING;
            }
            if (problemDescription.contains("Free memory is less than 5% of total memory. ")) {
                return MEMORY_DANGER;
            }
            if (problemDescription.contains("Used swap memory is more than 10% of total memory. ")) {
                return SWAP_MEMORY;
            }
        } catch (Exception e) {
        }
        return TOP;
    }


    /**
     * True when tags contains any label, including TOP's "Top unknown reason"; a null tags string
     * is caught and gives false.
     */
    public static boolean contains(String tags) {

        try {
            for (M3ActionReasons reason : M3ActionReasons.values()) {
                if (tags.contains(reason.getReason())) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
        }

        return Boolean.FALSE;
    }

}
