/*
 * Holds one parsed UAS configuration (version strings, project name, named extra text blobs, the
 * supported RCU type list and the connection manager config) and serves it through the
 * IConfigProvider getters. The constructor passes most values through package-private setters, so
 * code in the same package can also replace them later. The library version and the two Android
 * levels have no setter and keep their initial values. describe() walks the whole tree and
 * delegates to RcuTypeConfig and ConnectionManagerConfig for the nested parts, producing a
 * readable dump.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgConnectionManager;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.IConfigProvider;

import java.util.HashMap;

public class ConfigProvider implements IConfigProvider{
    /**
     * Nothing here assigns this after initialisation, so it is fixed for the life of the object.
     */
    private String uasVersion               = "1.2.7"; // UAS lib version
    private String uasConfigSpecVersion     = "<unconfigured>"; // Spec version of the config file blob.
    private String uasConfigVersion         = "<unconfigured>"; // Configuration blob Version
    private String projectName              = "<unconfigured>"; // Project name the config blob is relating to.
    /**
     * Neither this nor targetAndroidVersion is taken by the constructor or by any setter, so every
     * instance reports 26 and 30.
     */
    private int minAndroidVersion           = 26; // Minimum Android version of this configuration
    private int targetAndroidVersion        = 30; // Target Android version of this configuration
    private HashMap<String, String> extraConfigBlobs     = null;
    private ICfgSupportedRcuType[] supportedRcuTypes = null;
    private ICfgConnectionManager connectionManagerConfig = null;

    /**
     * The map and the array are stored as the given references, not copied, so later changes made
     * by the caller show through the getters.
     */
    public ConfigProvider(String uasConfigSpecVersion, String uasConfigVersion,
                          String projectName, HashMap<String, String> extraConfigBlobs,
                          ICfgSupportedRcuType[] supportedRcuTypes,
                          ICfgConnectionManager connectionManagerConfig) {

        this.setUasConfigSpecVersion(uasConfigSpecVersion);
        this.setUasConfigVersion(uasConfigVersion);
        this.setProjectName(projectName);
        this.setExtraConfigBlobs(extraConfigBlobs);
        this.setSupportedRcuTypes(supportedRcuTypes);
        this.connectionManagerConfig = connectionManagerConfig;
    }

    private ICfgSupportedRcuType[] getRcuTypeArray() {
        ICfgSupportedRcuType[] rcuTypes = null;
        rcuTypes = this.supportedRcuTypes;
        return rcuTypes;
    }

    public int getMinAndroidVersion() {
        return this.minAndroidVersion;
    }

    /**
     * Builds a multi-line dump whose first line always reads "UAS Version: [1.2.7],
     * minAndroidVersion: [26], targetAndroidVersion: [30]," because those fields never change. It
     * expects a non-null type array whose entries are RcuTypeConfig instances, and a
     * ConnectionManagerConfig, since it casts each one to call its describe(). An empty type array
     * prints a count of 0 and no type sections.
     */
    String describe() {
        ICfgSupportedRcuType[] rcuTypeArray = this.getSupportedRcuTypes();
        StringBuilder descr = new StringBuilder();
        descr.append("UAS Version: " + "[" + this.getUasVersion() + "], ");
        descr.append("minAndroidVersion: " + "[" + this.getMinAndroidVersion() + "], ");
        descr.append("targetAndroidVersion: " + "[" + this.getTargetAndroidVersion() + "],\n");
        descr.append("Config Spec Version: " + "[" + this.getUasConfigSpecVersion() + "],\n");
        descr.append("Config Version: " + "[" + this.getUasConfigVersion() + "],\n");
        descr.append("Project: " + "[" + this.getProjectName() + "], ");
        descr.append("Supported RCU Types: " + "[" + rcuTypeArray.length + "],\n");
        for(ICfgSupportedRcuType sRt : rcuTypeArray) {
            descr.append(((RcuTypeConfig)sRt).describe());
        }
        descr.append(((ConnectionManagerConfig)this.connectionManagerConfig).describe());
        return descr.toString();
    }

    /*
        @brief apis to set private data members
    */
    void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    void setExtraConfigBlobs(HashMap<String, String> extraConfigBlobs) {
        this.extraConfigBlobs = extraConfigBlobs;
    }

    void setSupportedRcuTypes(ICfgSupportedRcuType[] supportedRcuTypes) {
        this.supportedRcuTypes = supportedRcuTypes;
    }

    void setUasConfigSpecVersion(String uasConfigSpecVersion) {
        this.uasConfigSpecVersion = uasConfigSpecVersion;
    }

    void setUasConfigVersion(String uasConfigVersion) {
        this.uasConfigVersion = uasConfigVersion;
    }


    @Override
    public ICfgConnectionManager getConnectionManagerConfig() {
        return this.connectionManagerConfig;
    }

    @Override
    public String getExtraConfigBlob(String name) {
        String cfgBlob = null;
        // A name that is absent from the map yields null rather than an error.
        cfgBlob = this.extraConfigBlobs.get(name);
        return cfgBlob;
    }

    @Override
    public String getProjectName() {
        return this.projectName;
    }

    @Override
    public ICfgSupportedRcuType[] getSupportedRcuTypes() {
        return this.getRcuTypeArray();
    }

    @Override
    public int getTargetAndroidVersion() {
        return this.targetAndroidVersion;
    }

    @Override
    public String getUasConfigSpecVersion() {
        return this.uasConfigSpecVersion;
    }

    @Override
    public String getUasConfigVersion() {
        return this.uasConfigVersion;
    }

    @Override
    public String getUasVersion() {
        return this.uasVersion;
    }
}
