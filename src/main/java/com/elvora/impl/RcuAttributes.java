/*
 * Holds the descriptive attributes read from a remote control unit: name strings, version strings,
 * serial, system id, and numeric vendor, product and version ids. Package-private setters fill the
 * values and public IRcuAttributes getters read them. Most accessors synchronize on the instance,
 * so values written on one thread are visible to readers on another. clear restores the unset
 * state, isComplete tests whether the mandatory values are known, and describe renders only the
 * values that are set.
 */
package com.elvora.impl;

import com.elvora.uas.IRcuAttributes;

/** An implementation of the device attributes */
public class RcuAttributes implements IRcuAttributes {

    private String rcuName = null;
    private String manufacturerName = null;
    private String softwareVersion = null;
    private String hardwareVersion = null;
    private String firmwareVersion = null;
    private String modelNum = null;
    private String serialNum = null;
    private String systemId = null;
    /**
     * Numeric ids use 0 as unset; describe and isComplete treat only values above 0 as present, so
     * a negative value also counts as unset.
     */
    private int vid = 0x0000;
    private int pid = 0x0000;
    private int prodVersion = 0x0000;
    private int pnpVersion = 0x00;

    /**
     * Write the content of the RCU attributes into a string
     * 
     * @return the description of the attributes
     */
    String describe() {
        // Strings are listed when non-null and numbers when above 0, so a fresh or cleared object
        // prints only the header with the "(incomplete)" tag.
        StringBuilder sbDesc = new StringBuilder("RCU Attributes: ");
        sbDesc.append(isComplete() ? "\n" : "(incomplete)\n");
        synchronized (this) {
            if (null != rcuName)
                sbDesc.append("  Name [" + rcuName + "]\n");
            if (null != manufacturerName)
                sbDesc.append("  mManufName [" + manufacturerName + "]\n");
            if (null != softwareVersion)
                sbDesc.append("  mSwVer [" + softwareVersion + "]\n");
            if (null != hardwareVersion)
                sbDesc.append("  mHwVer [" + hardwareVersion + "]\n");
            if (null != firmwareVersion)
                sbDesc.append("  mFwVer [" + firmwareVersion + "]\n");
            if (null != modelNum)
                sbDesc.append("  mModelNum [" + modelNum + "]\n");
            if (null != serialNum)
                sbDesc.append("  mSerialNum [" + serialNum + "]\n");
            if (null != systemId)
                sbDesc.append("  mSystemId [" + systemId + "]\n");
            // %04X pads to four uppercase hex digits; for example, vid 171 prints as [0x00AB].
            if (vid > 0)
                sbDesc.append(String.format("  mVid [0x%04X]\n", vid));
            if (pid > 0)
                sbDesc.append(String.format("  mPid [0x%04X]\n", pid));
            if (pnpVersion > 0)
                sbDesc.append(String.format("  mVid [0x%02X]\n", pnpVersion));
            if (prodVersion > 0)
                sbDesc.append(String.format("  mProdVer [0x%04X]\n", prodVersion));
        }
        return sbDesc.toString();
    }

    /**
     * Returns to the same state as a new instance, so isComplete is false afterwards.
     */
    synchronized void clear() {
        rcuName = null;
        manufacturerName = null;
        softwareVersion = null;
        hardwareVersion = null;
        firmwareVersion = null;
        modelNum = null;
        serialNum = null;
        systemId = null;
        vid = 0;
        pid = 0;
        prodVersion = 0;
        pnpVersion = 0;
    }

    synchronized void setPid(int pid) {
        this.pid = pid;
    }
    
    synchronized void setFirmwareVersion(String val) {
        firmwareVersion = val;
    }


    /**
     * Requires all eight strings to be non-null and vid and pid to be above 0. prodVersion and
     * pnpVersion are not checked, so they may stay 0 in a complete set.
     */
    synchronized boolean isComplete()
    {
        return rcuName != null && manufacturerName != null && softwareVersion != null
               && hardwareVersion != null && firmwareVersion != null && modelNum != null
               && serialNum != null && systemId != null && vid > 0 && pid > 0;
    }

    synchronized void setProdVersion(int val) {
        prodVersion = val;
    }

    synchronized void setHardwareVersion(String val) {
        hardwareVersion = val;
    }

    synchronized void setPnpVersion(int val) {
        pnpVersion = val;
    }

    synchronized void setManufacturerName(String val) {
        manufacturerName = val;
    }

    synchronized void setVid(int val) {
        vid = val;
    }

    synchronized void setModelNum(String val) {
        modelNum = val;
    }

    synchronized void setRcuName(String val) {
        rcuName = val;
    }

    synchronized void setSerialNum(String val) {
        serialNum = val;
    }

    synchronized void setSoftwareVersion(String val) {
        softwareVersion = val;
    }

    /** @see IRcuAttributes#getFirmwareVersion() */
    public synchronized String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** @see IRcuAttributes#getHardwareVersion() */
    public synchronized String getHardwareVersion() {
        return hardwareVersion;
    }

    /** @see IRcuAttributes#getManufacturerName() */
    public synchronized String getManufacturerName() {
        return manufacturerName;
    }

    /** @see IRcuAttributes#getModelNum() */
    public synchronized String getModelNum() {
        return modelNum;
    }

    /** @see IRcuAttributes#getPid() */
    public int getPid() {
        return pid;
    }

    /** @see IRcuAttributes#getPnpId() */
    public String getPnpId() {
        // Formats the PnP version as " 0x%02X : ", then appends pid, vid and prodVersion as
        // decimal numbers with no separators; for example, pnpVersion 1, pid 2, vid 3, prodVersion
        // 4 give " 0x01 : 234".
        StringBuffer sbId = new StringBuffer();
        sbId.append(String.format(" 0x%02X : ", getPnpVersion()));
        sbId.append(getPid()).append(getVid()).append(prodVersion);
        return sbId.toString();
    }

    public int getPnpVersion() {
        return pnpVersion;
    }

    /** @see IRcuAttributes#getRcuName() */
    public synchronized String getRcuName() {
        return rcuName;
    }

    /** @see IRcuAttributes#getSerialNum() */
    public synchronized String getSerialNum() {
        return serialNum;
    }

    /** @see IRcuAttributes#getSoftwareVersion() */
    public synchronized String getSoftwareVersion() {
        return softwareVersion;
    }

    /** @see IRcuAttributes#getSystemId() */
    public String getSystemId() {
        return systemId;
    }

    /** @see IRcuAttributes#getVid() */
    public int getVid() {
        return vid;
    }

    synchronized void setSystemId(String sysIdStr) {
        systemId = sysIdStr;
    }
}
