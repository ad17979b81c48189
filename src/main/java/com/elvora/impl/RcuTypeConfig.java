/*
 * Describes one supported remote control type: the name rules a device can be matched by (exact,
 * case-insensitive, prefix), address ranges, product and vendor ids, its feature set and a list of
 * connection parameter objects. Values are set through package-private setters, either from the
 * full constructor or one by one after the no-argument constructor, and are read back through the
 * ICfgSupportedRcuType getters. Connection parameters only grow, through addConnectionParams,
 * which rebuilds the array on each call. describe() turns the whole object into a text block,
 * casting the features and connection parameters to their concrete classes to print them.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgRcuConnectionParams;
import com.elvora.uas.ICfgRcuFeatures;
import com.elvora.uas.ICfgSupportedRcuType;
import com.elvora.uas.ICfgVoiceProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RcuTypeConfig implements ICfgSupportedRcuType {
    /**
     * Package-private, and left null by both constructors. Only setExtraConfigBlobs fills it, and
     * getExtraRcuConfigBlob needs it filled.
     */
    HashMap<String, String> extraConfigBlobs = null;
    private String rcuType = "Generi UEI RCU";

    private String[] exactMatchNames = null;
    private String[] ignoreCaseMatchNames = null;
    private String[] prefixMatchNames = null;
    /**
     * Each entry is read as a start and end pair at index 0 and 1, so describe() needs every array
     * to hold at least two strings.
     */
    private List<String[]> rcuAddressRanges = null;

    private String productId = null;
    private String vendorId = null;
    private ICfgRcuFeatures supportedFeatures = null;
    private ICfgRcuConnectionParams[] rcuConnectionParameters = null;
    private BleUugParams uugConnectionParams = null;
    private BleHidConnectionParams hidConnectionParams = null;

    public RcuTypeConfig() {
    }

    /**
     * rcuConnectionParameters must be a non-null array because the for-each loop walks it. Null
     * entries inside it are dropped by addConnectionParams.
     */
    public RcuTypeConfig(String rcuType, String[] exactMatchNames, String[] ignoreCaseMatchNames,
                         String[] prefixMatchNames, List<String[]> rcuAddressRanges, String productId,
                         String vendorId, ICfgRcuFeatures supportedFeatures, int modeKey,
                         ICfgRcuConnectionParams[] rcuConnectionParameters) {
        this.setRcuType(rcuType);
        this.setExactMatchNames(exactMatchNames);
        this.setIgnoreCaseMatchNames(ignoreCaseMatchNames);
        this.setPrefixMatchNames(prefixMatchNames);
        this.setRcuAddressRanges(rcuAddressRanges);
        this.setProductId(productId);
        this.setVendorId(vendorId);
        this.setSupportedFeatures(supportedFeatures);
        for(ICfgRcuConnectionParams connParams: rcuConnectionParameters) {
            this.addConnectionParams(connParams);
        }

    }

    /**
     * The sections for name lists, address ranges, product id, vendor id and features are left out
     * when their value is null or empty. Each listed name is followed by a comma and a space, the
     * last one included.
     */
    public String describe() {
        StringBuilder descr = new StringBuilder();
        descr.append("=====================================================\n");
        descr.append("SupportedRcuType: ");
        descr.append("Name=\"" + this.getRcuType() + "\"\n");
        descr.append("RcuNames: \n");
        String[] mNames = this.getExactMatchNames();
        if( null != mNames && 0 < mNames.length ) {
            descr.append("    ExactMatch: ");
            for(String name : mNames) { descr.append('\"'+ name + "\", ");}
            descr.append('\n');
        }
        mNames = this.getIgnoreCaseMatchName();
        if( null != mNames && 0 < mNames.length ) {
            descr.append("    IgnoreCaseMatch: ");
            for(String name : mNames) { descr.append('\"'+ name + "\", ");}
            descr.append('\n');
        }
        mNames = this.getPrefixMatchName();
        if( null != mNames && 0 < mNames.length ) {
            descr.append("    PrefixMatch: ");
            for(String name : mNames) { descr.append('\"'+ name + "\", ");}
            descr.append('\n');
        }
        List<String[]> addrRanges = getRcuAddressRange();
        if( null != addrRanges && !addrRanges.isEmpty() ) {
            descr.append("RCU Address Ranges: \n");
            for(String[] range : addrRanges) {
                descr.append("    Range start: \"" + range[0] + "\", end: \"" + range[1] + "\"\n");
            }
        }
        String str = this.getProductId();
        if( null != str) { descr.append("ProductId: \"" + str + "\",\n"); }
        str = this.getVendorId();
        if( null != str) { descr.append("VendorId: \"" + str + "\",\n"); }

        // Expects the feature object, when present, to be an RcuFeatures, since it is cast in
        // order to call describeFeatures().
        RcuFeatures feats = (RcuFeatures) this.getSupportedFeatures();
        if( null != feats ) {
            descr.append(feats.describeFeatures());
        }
        ICfgRcuConnectionParams[] connParamArray = this.getRcuConnectionParameters();
        if( null != connParamArray) {
            for (ICfgRcuConnectionParams connParams: connParamArray) {
                int connectionProto = connParams.getConnectionProto();
                // Params whose class does not match
                // the declared code get a placeholder line instead of a failed cast.
                switch( connectionProto) {
                    case ICfgRcuConnectionParams.CONNECTION_PROTO_BLE_UUG:
                        if( connParams instanceof BleUugParams) {
                            descr.append(((BleUugParams)connParams).describe());
                        } else {
                            descr.append("Unknown UUG Connection params\n");
                        }
                        break;
                    case ICfgRcuConnectionParams.CONNECTION_PROTO_BLE_HID:
                        if( connParams instanceof BleHidConnectionParams) {
                            descr.append(((BleHidConnectionParams)connParams).describe());
                        } else {
                            descr.append("Unknown HID Connection params\n");
                        }
                        break;
                    // A code that matches neither constant prints its number, in the form "Unknown
                    // Connection params [proto: N]".
                    default:
                        descr.append("Unknown Connection params [proto: " +
                                connectionProto + "]\n");
                }
            }
        }

        return descr.toString();
    }

    void setModeKey(int modeKey) {
        // mode key is not stored
    }

    /**
     * Appends by copying. The current array, or an empty list when none exists yet, is copied into
     * an ArrayList, the new entry is added, and a fresh array is stored. For example, with two
     * params stored, adding a third replaces the field with a new array of three, while arrays
     * handed out earlier keep their two entries. A null argument leaves the field untouched, and
     * the same object added twice appears twice.
     */
    void addConnectionParams(ICfgRcuConnectionParams connParams) {
        ArrayList arrayList = null;

        if( null != connParams ) {
            if( null == rcuConnectionParameters ) {
                arrayList = new ArrayList(1);
            } else {
                arrayList = new ArrayList( Arrays.asList(rcuConnectionParameters) );
            }
            arrayList.add(connParams);
        }

        if( null != arrayList) {
            this.rcuConnectionParameters =  (ICfgRcuConnectionParams[]) arrayList.toArray(new ICfgRcuConnectionParams[arrayList.size()]);
        }
    }


    void setKeyMap(List<Byte> keyMap) {
    }

    void setSupportedFeatures(ICfgRcuFeatures supportedFeatures) {
            this.supportedFeatures = supportedFeatures;
    }

    void setProductId(String productId) {
            this.productId = productId;
    }

    void setExtraConfigBlobs(HashMap<String, String> extraConfigBlobs) {
        this.extraConfigBlobs = extraConfigBlobs;
    }

    void setExactMatchNames(String[] exactMatchNames) {
            this.exactMatchNames = exactMatchNames;
    }
    void setRcuType(String rcuType) {
            this.rcuType = rcuType;
    }
    void setRcuAddressRanges(List<String[]> rcuAddressRanges) {
        this.rcuAddressRanges = rcuAddressRanges;
    }
    void setIgnoreCaseMatchNames(String[] ignoreCaseMatchName) {
            this.ignoreCaseMatchNames = ignoreCaseMatchName;
    }
    void setVendorId(String vendorId) {
            this.vendorId = vendorId;
    }
    void setPrefixMatchNames(String[] prefixMatchName) {
            this.prefixMatchNames = prefixMatchName;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes made through it alter this
     * config. The other array and list getters do the same.
     */
    @Override
    public String[] getExactMatchNames() {
            return this.exactMatchNames;
    }

    @Override
    public String getExtraRcuConfigBlob(String name) {
        return extraConfigBlobs.get(name);
    }

    @Override
    public String[] getIgnoreCaseMatchName() {
            return this.ignoreCaseMatchNames;
    }

    @Override
    public List<Byte> getKeyMap() {
        return null;
    }

    @Override
    public int getModeKey() {
        return 0;
    }

    @Override
    public String[] getPrefixMatchName() {
        return this.prefixMatchNames;
    }

    @Override
    public String getProductId() {
        return this.productId;
    }

    @Override
    public List<String[]> getRcuAddressRange() {
        return this.rcuAddressRanges;
    }

    @Override
    public ICfgRcuConnectionParams[] getRcuConnectionParameters() {
        return rcuConnectionParameters;
    }

    @Override
    public String getRcuType() {
            return rcuType;
    }

    @Override
    public ICfgRcuFeatures getSupportedFeatures() {
            return supportedFeatures;
    }

    @Override
    public String getVendorId() {
        return vendorId;
    }

}
