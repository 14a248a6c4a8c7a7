/*
 * Pairs a CPUType with a float usage value and gives it value equality on both fields, so
 * instances can be compared or used as hash keys. toString prints both fields.
 */
package com.renvalor.ycrash.entity.top;

public class CPUTypeUsage {

    private CPUType cpuType;
    private float usage;

    public CPUTypeUsage(CPUType cpuType, float usage) {
        this.cpuType = cpuType;
        this.usage = usage;
    }

    public CPUType getCpuType() {
        return cpuType;
    }

    public void setCpuType(CPUType cpuType) {
        this.cpuType = cpuType;
    }

    public float getUsage() {
        return usage;
    }

    public void setUsage(float usage) {
        this.usage = usage;
    }

    /**
     * Uses the same two fields and float bit pattern as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((cpuType == null) ? 0 : cpuType.hashCode());
        result = prime * result + Float.floatToIntBits(usage);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CPUTypeUsage other = (CPUTypeUsage) obj;
        // cpuType is compared with !=, so two usages match only when they hold the same CPUType
        // instance or both hold null.
        if (cpuType != other.cpuType)
            return false;
        // Bitwise float comparison makes NaN equal NaN but treats 0.0f and -0.0f as different.
        if (Float.floatToIntBits(usage) != Float.floatToIntBits(other.usage))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "[cpuType=" + cpuType + ", usage=" + usage + "]";
    }

}
