/*
 * Parses a UAS configuration XML byte array into a ConfigProvider with a streaming pull parser and
 * recursive descent. parse finds the root config element and parseConfigElement dispatches its
 * children; nested parse methods fill RcuTypeConfig, RcuFeatures, BleUugParams and related
 * objects. Every method works on one shared XmlPullParser, and its position is the only state they
 * share. Each element handler is entered on its start tag and must leave the parser on that
 * element's end tag, and consumeTag skips unwanted subtrees. Parser exceptions are printed and end
 * the loop that met them, so results come back partial rather than thrown.
 */
package com.elvora.impl;

import com.elvora.uas.ICfgConnectionManager;
import com.elvora.uas.ICfgRcuBleParams;
import com.elvora.uas.ICfgRcuConnectionParams;
import com.elvora.uas.IUasLogControl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * UAS configuration file XML parser. This class uses provided XML stream to produce instance of UAS configuration
 * object.
 */
public class UasConfigParser {
    /**
     * The _TAG constants hold both element names and attribute names: START_TAG and END_TAG are
     * the start and end attributes of a range element, and NAME_TAG is the name attribute of
     * service, characteristic and supported_rcu. Inside this class an unqualified START_TAG or
     * END_TAG means these strings; pull-parser event codes are always written as
     * XmlPullParser.START_TAG and XmlPullParser.END_TAG.
     */
    public static final String UAPI_IN_TAG = "uapi_in";
    public static final String UAPI_OUT_TAG = "uapi_out";
    public static final String VOICE_IN_TAG = "voice_in";
    public static final String VLM_TAG = "vlm";
    public static final String QUICKSET_TAG = "quickset";
    public static final String RF_TAG = "rf";
    public static final String OTA_TAG = "ota";
    public static final String VOICE_TAG = "voice";
    public static final String FINDER_TAG = "finder";
    public static final String BATTERY_TAG = "battery";
    public static final String HID_KEYS_TAG = "hid_keys";
    public static final String RAPI_TAG = "rapi";
    public static final String SERVICE_TAG = "service";
    public static final String CHARACTERISTIC_TAG = "characteristic";
    /**
     * NAME_TAG and RCU_NAME_TAG are both "name": RCU_NAME_TAG is matched as an element name inside
     * the exact_match, ignore_case_match and prefix_match lists, and NAME_TAG is looked up as an
     * attribute name.
     */
    public static final String NAME_TAG = "name";
    public static final String VERSION_TAG = "version";
    public static final String VALUE_TAG = "value";
    public static final String START_TAG = "start";
    public static final String END_TAG = "end";
    public static final String PATH_TAG = "path";
    public static final String TYPE_TAG = "type";
    public static final String UUID_TAG = "uuid";
    public static final String EXCHANGE_TAG = "exchange";
    public static final String SIZE_TAG = "size";
    public static final String ENABLED_TAG = "enabled";
    public static final String BG_OTA_SUPPORT_TAG = "bg_ota_support";
    private static final String LOG_TAG = "ConfigParser";
    public static final String SAMPLE_RATE_TAG = "sample-rate";
    public static final String CONFIG_TAG = "config";
    public static final String BITS_PER_SAMPLE_TAG = "bits-per-sample";
    public static final String UAS_CONFIG_TAG = "uas_config";
    public static final String CHANNELS_TAG = "channels";
    public static final String EXTRA_CONFIG_TAG = "extra_config";
    public static final String ENCODING_TAG = "encoding";
    public static final String CONNECTION_MANAGER_CONFIG_TAG = "connection_manager_config";
    public static final String READ_TAG = "read";
    public static final String BLE_CONNECTION_MANAGER_TAG = "ble_connection_manager";
    public static final String WRITE_TAG = "write";
    public static final String VOICE_RECOGNITION_CONFIG_TAG = "voice_recognition_config";
    public static final String NOTIFICATION_TAG = "notification";
    public static final String SUPPORTED_RCUS_TAG = "supported_rcus";
    public static final String INDICATION_TAG = "indication";
    public static final String SUPPORTED_RCU_TAG = "supported_rcu";
    /**
     * Boolean attributes are compared with equals, so only the exact lowercase "true" enables a
     * flag; "True" or "1" counts as not enabled. FALSE_VALUE is used only by readBooleanAttribute,
     * to tell a valid "false" from an invalid value.
     */
    public static final String TRUE_VALUE = "true";
    public static final String FILTERS_TAG = "filters";
    public static final String FALSE_VALUE = "false";
    public static final String PRODUCT_ID_TAG = "product_id";
    /**
     * Values of the type attribute of a protocol element under connection_params;
     * parseRcuConnectionParams compares against string literals with the same text as the two
     * uapi_ble constants.
     */
    public static final String UAPI_BLE_UUG_TYPE = "uapi_ble_uug";
    public static final String VENDOR_ID_TAG = "vendor_id";
    public static final String UAPI_BLE_HID_TYPE = "uapi_ble_hid";
    public static final String RCU_NAMES_TAG = "rcu_names";
    public static final String UAPI_VOICE_TYPE = "uapi-voice";
    public static final String RCU_ADDRESS_TAG = "rcu_address";
    public static final String GOOGLE_BLE_VOICE_TYPE = "google-ble-voice";
    public static final String CONNECTION_PARAMS_TAG = "connection_params";
    public static final String MSBC_VOICE_TYPE = "msbc-voice";
    public static final String SUPPORTED_FEATURES_TAG = "supported_features";
    public static final String ADPCM_ENCODING = "adpcm";
    public static final String KEY_CHART_TAG = "key_chart";
    public static final String MSBC_ENCODING = "msbc";
    public static final String EXTRA_RCU_CONFIG_TAG = "extra_rcu_config";
    public static final String UAPI_FINDER_TYPE = "uapi-finder";
    public static final String EXACT_MATCH_TAG = "exact_match";
    public static final String BLE_FINDER_TYPE = "ble-finder";
    public static final String IGNORE_CASE_MATCH_TAG = "ignore_case_match";
    public static final String UAPI_BATTERY_TYPE = "uapi-battery";
    public static final String PREFIX_MATCH_TAG = "prefix_match";
    public static final String BLE_BATTERY_TYPE = "ble-battery";
    public static final String RCU_NAME_TAG = "name";
    public static final String RANGE_TAG = "range";
    public static final String PROTOCOL_TAG = "protocol";
    public static final String BLE_PARAMS_TAG = "ble_params";
    public static final String ATT_MTU_TAG = "att_mtu";

    /**
     * Log layer passed as the first argument of every UasLogger call in this class.
     */
    private static final int UAS_SYS_CONFIG_LAYER = IUasLogControl.LOG_CONFIG_PARSER;

    /**
     * Skips the current element and its whole subtree and discards whether the end tag was
     * reached.
     */
    private void skipTag(XmlPullParser xml) {
        consumeTag(xml);
    }

    /**
     * Must be called while the parser is on an element's start tag. It pulls events and recurses
     * on each nested start tag, so each nested end tag is swallowed by that inner call. The first
     * end tag seen at this level is the end of the element it was called for, and it returns true
     * there. Example: on <a><b/><c>x</c></a> the inner calls for b and c consume their own end
     * tags, so the next END_TAG here is </a>. It returns false if the document ends first or the
     * parser throws.
     */
    private boolean consumeTag(XmlPullParser xml) {
        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER, LOG_TAG, "Consuming tag: " + xml.getName());

        // -1 matches no pull-parser event code, so the loop always pulls at least one event.
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                // The exception is printed and reported as false rather than passed to the caller.
                ex.printStackTrace();
                return false;
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }

            // TEXT and every other event type fall through the switch and are ignored while
            // skipping.
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The nested call's result is not checked; the loop keeps pulling events at
                    // this level afterwards.
                    consumeTag(xml);
                    break;
                case XmlPullParser.END_TAG:
                    return true;
            }
        }
        return false;
    }

    /**
     * Called on the start tag of an exact_match, ignore_case_match or prefix_match list. Collects
     * the value attribute of each child name element; other children are skipped and name elements
     * without a value attribute are dropped. Example: <exact_match><name
     * value="A"/><name/><foo/><name value="B"/></exact_match> gives ["A", "B"]. Returns null
     * rather than an empty array when nothing was collected. Names gathered before the document
     * ends are still returned.
     */
    private String[] parseNameList(XmlPullParser xml) {
        ArrayList<String> names = new ArrayList<String>();
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                // A parser exception is turned into END_DOCUMENT, so the loop stops and the names
                // gathered so far are still returned.
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER, LOG_TAG, "Found tag: " + tagName);
                    // parseValueTag consumes the whole name element, so its end tag is not
                    // mistaken for the end of the list.
                    if (tagName.equals(RCU_NAME_TAG)) {
                        String name = parseValueTag(xml);
                        if (null != name) {
                            names.add(name);
                        }
                    } else {
                        consumeTag(xml);
                    }
                    break;
            }
            // The break inside the switch only leaves the switch. This check ends the loop on the
            // list's own end tag, which is the only end tag to reach this level because each child
            // handler consumes its own.
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
        }
        int size = names.size();
        if (size > 0) {
            String[] result = new String[size];
            return names.toArray(result);
        }
        return null;
    }

    /**
     * Called on the start tag of a range element. Both attributes are read first, because they are
     * only available while the parser is on the start tag, and then the element is consumed.
     * Returns {start, end}, or null when either attribute is missing; for example <range
     * start="x"/> gives null. The values are passed on as text without further checks.
     */
    private String[] parseRange(XmlPullParser xml) {
        String[] range = new String[2];

        range[0] = xml.getAttributeValue(null, START_TAG);
        range[1] = xml.getAttributeValue(null, END_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: start = " + range[0] + ", end = " + range[1]);
        consumeTag(xml);

        return (null == range[0] || null == range[1]) ? null : range;
    }

    /**
     * Called on an rcu_address start tag. Collects the {start, end} pair from each valid child
     * range in document order. The list is handed to the config only when it holds at least one
     * range; otherwise the config's address ranges are left as they were. Returns true on the
     * element's end tag, and false with nothing stored if the document ends first.
     */
    private boolean parseRcuAddress(XmlPullParser xml, RcuTypeConfig config) {
        ArrayList<String[]> ranges = new ArrayList<String[]>();

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(RANGE_TAG)) {
                        String[] range = parseRange(xml);
                        if (range != null) {
                            // Arrays from parseRange have exactly two entries, so they are added
                            // as they are.
                            if (range.length >= 2) {
                                if (2 != range.length) {
                                    String[] newRange = new String[2];
                                    System.arraycopy(range, 0, newRange, 0, 2);
                                    range = newRange;
                                }
                                ranges.add(range);
                            }

                        }
                    } else {
                        consumeTag(xml);
                    }
                    break;
                // Every child handler consumes through its own end tag, so this END_TAG is the
                // closing rcu_address tag.
                case XmlPullParser.END_TAG:
                    if (ranges.size() > 0) {
                        config.setRcuAddressRanges(ranges);
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Called on an extra_rcu_config start tag. Each child element becomes one map entry from its
     * tag name to its text. A child with no text, such as <foo/>, adds nothing, and a repeated tag
     * name keeps the last text. The map is attached to the config on the closing tag even when
     * empty, and not at all if the document ends first.
     */
    private boolean parseExtraRcuConfig(XmlPullParser xml, RcuTypeConfig config) {
        HashMap<String, String> configBlobs = new HashMap<String, String>();

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    // The tag name is read before readTextContent moves the parser on to the
                    // child's end tag.
                    String textContent = readTextContent(xml);
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found Extra Rcu Blob tag: " +
                            tagName + ", Value: [" + textContent + "]");
                    if (null != tagName) {
                        if (null != textContent) {
                            configBlobs.put(tagName, textContent);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    config.setExtraConfigBlobs(configBlobs);
                    return true;
            }
        }

        return false;
    }

    /**
     * Called on an rcu_names start tag. Each exact_match, ignore_case_match or prefix_match child
     * is read into a name list and stored on the config only when the list is non-empty. A
     * repeated list of the same kind calls its setter again with the later list, and other
     * children are skipped. Returns true on the closing rcu_names tag and false if the document
     * ends first.
     */
    private boolean parseRcuNames(XmlPullParser xml, RcuTypeConfig config) {
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(EXACT_MATCH_TAG)) {
                        // parseNameList consumes the list element through its end tag, so the next
                        // END_TAG seen here closes rcu_names.
                        String[] names = parseNameList(xml);
                        if (null != names && names.length > 0) {
                            config.setExactMatchNames(names);
                        }
                    } else if (tagName.equals(IGNORE_CASE_MATCH_TAG)) {
                        String[] names = parseNameList(xml);
                        if (null != names && names.length > 0) {
                            config.setIgnoreCaseMatchNames(names);
                        }
                    } else if (tagName.equals(PREFIX_MATCH_TAG)) {
                        String[] names = parseNameList(xml);
                        if (null != names && names.length > 0) {
                            config.setPrefixMatchNames(names);
                        }
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return true;
            }
        }

        return false;
    }

    /**
     * Called on a child element's start tag. Returns the text of the last text event directly
     * inside it, skipping nested elements, and leaves the parser on the element's end tag.
     * Example: <key>abc</key> gives "abc" and <key/> gives null; for <key>a<x/>b</key> the text
     * after the nested element, "b", is returned. If the document ends first, the last text seen
     * is still returned.
     */
    private String readTextContent(XmlPullParser xml) {
        String textValue = null;
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    consumeTag(xml);
                    break;
                case XmlPullParser.END_TAG:
                    return textValue;
                case XmlPullParser.TEXT:
                    textValue = xml.getText();
                    break;
            }
        }

        return textValue;
    }

    /**
     * Called on the extra_config start tag under config. Builds a tag-name-to-text map of the
     * direct children in the same way as parseExtraRcuConfig. It returns the map instead of
     * storing it, and returns it even when the document ends before the closing tag. An empty
     * extra_config gives an empty map, while a missing one leaves the caller's value null.
     */
    private HashMap<String, String> parseExtraConfig(XmlPullParser xml) {
        HashMap<String, String> configBlobs = new HashMap<String, String>();

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    // The tag name is taken before readTextValue moves the parser to the child's
                    // end tag.
                    String textValue = readTextValue(xml);
                    if (null != tagName) {
                        if (null != textValue) {
                            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found extra_config child tag: " +
                                    tagName + ", Value: [" + textValue + "]");
                            configBlobs.put(tagName, textValue);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return configBlobs;
            }
        }
        return configBlobs;
    }

    /**
     * Called on the connection_manager_config start tag. Only ble_connection_manager children
     * matter, and when several appear the last one decides the flag. Both return paths build a new
     * ConnectionManagerConfig. It is disabled unless the enabled attribute is exactly "true", and
     * it is returned even if the document ends first.
     */
    private ICfgConnectionManager parseConnectionManager(XmlPullParser xml) {
        boolean isBleCmEnabled = false;

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        continue;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(BLE_CONNECTION_MANAGER_TAG)) {
                        isBleCmEnabled = parseBleConnectionManager(xml);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Each ble_connection_manager and each skipped child is consumed through its
                    // own end tag, so this is the closing connection_manager_config tag.
                    return new ConnectionManagerConfig(isBleCmEnabled);
            }
        }

        return new ConnectionManagerConfig(isBleCmEnabled);
    }

    /**
     * Called on an att_mtu start tag; it reads the exchange and size attributes into bleParams and
     * then consumes the element. With exchange="true" size="23", exchange becomes available and
     * the size is 23. With exchange="true" size="abc", a warning is logged, exchange is off and
     * the default size is kept. With size="185" and no exchange, exchange stays off and the size
     * is 185. The values are written even when the returned end-tag result is false.
     */
    private boolean parseAttMtu(XmlPullParser xml, BleParamsImpl bleParams) {
        String attValue;
        boolean isExchangeAvail = false;
        boolean isExchangeRequested = false;
        int size = ICfgRcuBleParams.DEFAULT_ATT_MTU_SIZE;

        attValue = xml.getAttributeValue(null, EXCHANGE_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: exchange = " + attValue);
        if (attValue != null) {
            if (attValue.equals(TRUE_VALUE)) {
                isExchangeRequested = true;
            }
        }

        attValue = xml.getAttributeValue(null, SIZE_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: size = " + attValue);
        // Any base-10 integer is accepted as the size, including zero or negative values; text
        // outside int range fails parsing like any other non-number.
        if (null != attValue) {
            try {
                size = Integer.parseInt(attValue, 10);
                // the exchange flag only takes effect together with a valid size
                isExchangeAvail = isExchangeRequested;
            } catch (NumberFormatException e) {
                UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Parsing error for attribute: " + SIZE_TAG);
            }
        }

        bleParams.setAttMtuExchangeAvailable(isExchangeAvail);
        bleParams.setAttMtuExchangeSize(size);
        return consumeTag(xml);
    }

    /**
     * Called on a start tag. Returns its value attribute, or null when absent, and consumes the
     * element. Unlike parseValueAttr, it returns the value even if the end tag is never reached.
     */
    private String parseValueTag(XmlPullParser xml) {
        String value = null;
        String attValue;

        attValue = xml.getAttributeValue(null, VALUE_TAG);
        value = attValue;
        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes : value = " + attValue);

        consumeTag(xml);

        return value;

    }

    /**
     * Same contract as readTextContent: returns the last direct text inside the current element,
     * skipping nested elements, and leaves the parser on the element's end tag. An element with no
     * text gives null.
     */
    private String readTextValue(XmlPullParser xml) {
        String textValue = null;
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    consumeTag(xml);
                    break;
                case XmlPullParser.END_TAG:
                    return textValue;
                case XmlPullParser.TEXT:
                    textValue = xml.getText();
                    break;
            }
        }

        return textValue;
    }

    /**
     * Called on a protocol start tag inside connection_params. Only type "uapi_ble_uug" is parsed
     * into connection parameters. "uapi_ble_hid", any other type and a missing type attribute just
     * consume the element and return null, so nothing is added for them.
     */
    private ICfgRcuConnectionParams parseRcuConnectionParams(XmlPullParser xml) {
        String attribute = xml.getAttributeValue(null, TYPE_TAG);
        BleUugParams connParams = null;

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: type = " + attribute);
        if ("uapi_ble_uug".equals(attribute)) {
            connParams = parseUugConnectionParams(xml);
        } else if ("uapi_ble_hid".equals(attribute)) {
            consumeTag(xml);
        } else {
            consumeTag(xml);
        }

        return connParams;
    }

    /**
     * Called on a connection_params start tag. Each protocol child that yields parameters is added
     * to the RCU type in document order, and other children are skipped. Returns true on the
     * closing tag and false if the document ends first; parameters added before that stay on the
     * RCU type.
     */
    private boolean parseConnectionParams(XmlPullParser xml, RcuTypeConfig rcuType) {
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(PROTOCOL_TAG)) {
                        ICfgRcuConnectionParams connParams = parseRcuConnectionParams(xml);
                        if (null != connParams) {
                            rcuType.addConnectionParams(connParams);
                        }
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return true;
            }
        }
        return false;
    }

    /**
     * Called on a uapi_ble_uug protocol start tag. The service UUID comes from the element's own
     * uuid attribute and the channel UUIDs from the uapi_in, uapi_out, voice_in and vlm children.
     * BLE settings come from a ble_params child, and when a child repeats the last one wins.
     * Parameters are built on the closing tag only when the service, uapi_in and uapi_out UUIDs
     * are all valid; voice_in, vlm and ble_params may be null. Otherwise, or if the document ends
     * first, null is returned.
     */
    private BleUugParams parseUugConnectionParams(XmlPullParser xml) {
        BleUugParams connParams = null;

        BleParamsImpl bleParams = null;
        UUID srvcUuid = null;
        UUID uapiIn = null;
        UUID uapiOut = null;
        UUID vlmChnl = null;
        UUID voiceIn = null;

        String uuidString;
        // The service uuid attribute has to be read here, before the loop moves the parser off the
        // start tag.
        uuidString = xml.getAttributeValue(null, UUID_TAG);
        if ((null != uuidString)) {
            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,
                    "attributes: UUG srvcUuid = " + uuidString);
            // A malformed value leaves srvcUuid null, so this protocol entry is skipped.
            try {
                srvcUuid = UUID.fromString(uuidString);
            } catch (IllegalArgumentException e) {
                UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"UUG: Invalid UUID specified");
            }
        }

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        continue;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(BLE_PARAMS_TAG)) {
                        // A later ble_params without any att_mtu child returns null and replaces
                        // an earlier result.
                        bleParams = parseBleParams(xml);
                    } else if (tagName.equals(UAPI_IN_TAG)) {
                        uapiIn = parseUuidTag(xml);
                    } else if (tagName.equals(UAPI_OUT_TAG)) {
                        uapiOut = parseUuidTag(xml);
                    } else if (tagName.equals(VOICE_IN_TAG)) {
                        voiceIn = parseUuidTag(xml);
                    } else if (tagName.equals(VLM_TAG)) {
                        vlmChnl = parseUuidTag(xml);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Example: with uuid, uapi_in and uapi_out present and vlm missing, parameters
                    // are still built with a null vlm channel; a missing or malformed uapi_out
                    // gives null.
                    if ((null != srvcUuid)
                        && (null != uapiIn)
                        && (null != uapiOut)) {
                        connParams = new BleUugParams(bleParams,
                                srvcUuid, uapiIn, uapiOut, voiceIn, vlmChnl);
                    }
                    return connParams;
            }
        }

        return connParams;
    }

    private UUID parseUuidTag(XmlPullParser xml) {
        UUID uuid = null;
        String attValue;

        attValue = xml.getAttributeValue(null, UUID_TAG);
        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: uuid = " + attValue);
        // A UUID is returned only when the element closes before the end of the document. A
        // malformed value gives null.
        if (!consumeTag(xml)) {
            return null;
        }
        if (null != attValue) {
            try {
                uuid = UUID.fromString(attValue);
            } catch (IllegalArgumentException e) {
                UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Invalid UUID specified: " + attValue);
            }
        }
        return uuid;
    }

    /**
     * Called on a ble_params start tag. The BleParamsImpl is created only when the first att_mtu
     * child appears, and later att_mtu children update the same object. Without any att_mtu child
     * the result is null. Null is also returned if the document ends before the closing tag.
     */
    private BleParamsImpl parseBleParams(XmlPullParser xml) {
        BleParamsImpl bleParams = null;

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        continue;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(ATT_MTU_TAG)) {
                        if (null == bleParams) {
                            bleParams = new BleParamsImpl(false);
                        }
                        parseAttMtu(xml, bleParams);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return bleParams;
            }
        }
        return null;
    }

    /**
     * Called on a service start tag. A service needs a non-empty name and a well-formed uuid
     * attribute; without both, the whole element is skipped and null is returned. Otherwise every
     * characteristic child that parses is collected, invalid ones are logged and dropped, and
     * other children are skipped. The service gets its characteristics in document order, possibly
     * none. It is also built from what was gathered if the document ends before the closing tag.
     */
    private RcuService parseService(XmlPullParser xml, RcuFeatures features) {
        String nameValue;
        String uuidValue;
        RcuService service = null;
        UUID srvcUuid = null;

        ArrayList<BleCharacteristic> characteristics = new ArrayList<BleCharacteristic>();

        nameValue = xml.getAttributeValue(null, NAME_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: name = " + nameValue);

        // An empty name is treated the same as a missing one.
        if ((null == nameValue)  || (nameValue.equals(""))) {

            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Service: No name sprcified");

            nameValue = null;
        }

        uuidValue = xml.getAttributeValue(null, UUID_TAG);

        srvcUuid = null;
        if (uuidValue != null && !"".equals(uuidValue)) {

            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Service: attr uuid: " + uuidValue);

            try {
                srvcUuid = UUID.fromString(uuidValue);
            } catch (IllegalArgumentException e) {

                UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Service: Invalid UUID specified");
            }
        } else {

            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Service: attr uuid  not specified");
        }


        int eventType = -1;
        // Both checks happen before any child event is pulled, so when they fail consumeTag can
        // still skip the element from its start tag.
        if ((nameValue != null) && (null !=srvcUuid)) {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    eventType = xml.next();
                } catch (XmlPullParserException ex) {
                    ex.printStackTrace();
                    eventType = XmlPullParser.END_DOCUMENT;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    eventType = XmlPullParser.END_DOCUMENT;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xml.getName();
                        if (null == tagName) {
                            continue;
                        }
                        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                        if (tagName.equals(CHARACTERISTIC_TAG)) {
                            BleCharacteristic channel = parseCharacteristic(xml);
                            if (null != channel) {
                                characteristics.add(channel);
                            } else {

                                UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Error parsing tag: " + tagName);
                            }
                        } else {
                            consumeTag(xml);
                        }
                        break;
                }
                // The break inside the switch only leaves the switch. This check ends the loop on
                // the service's closing tag, since each characteristic and each skipped child
                // consumes its own end tag.
                if (eventType == XmlPullParser.END_TAG) {
                    break;
                }
            }
            service = new RcuService(
                    nameValue, srvcUuid,
                    characteristics.toArray(new BleCharacteristic[0]));
            return service;
        } else {
            consumeTag(xml);
            return service;
        }
    }

    /**
     * Called on a characteristic start tag. Returns a characteristic only when the name is
     * non-empty and the uuid is well formed. Its read, write, notification and indication flags
     * default to false. Example: a valid name and uuid with read="true" notification="false" gives
     * read on and notification off; write and indication are off, with a not-specified warning for
     * each. The element is consumed in every case.
     */
    private BleCharacteristic parseCharacteristic(XmlPullParser xml) {
        BleCharacteristic characteristic = null;
        String nameValue;
        UUID uuid;

        String attValue;


        boolean isReadAttr = false;
        boolean isWriteAttr = false;
        boolean isNotificationAttr = false;
        boolean isIndicationAttr = false;

        nameValue = xml.getAttributeValue(null, NAME_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: name = " + nameValue);

        if ((null == nameValue)  || (nameValue.equals(""))) {

            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Service: No name specified");

            nameValue = null;
        }

        attValue = xml.getAttributeValue(null, UUID_TAG);

        uuid = null;
        if (attValue != null && !"".equals(attValue)) {

            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Characteristic: attr uuid: " + attValue);

            try {
                uuid = UUID.fromString(attValue);
            } catch (IllegalArgumentException e) {

                UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Characteristic: Invalid UUID specified");
            }
        } else {

            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Characteristic: attr uuid  not specified");
        }

        if (null != nameValue && null !=uuid) {
            // The flag attributes are read before the consumeTag call below, while the parser is
            // still on the start tag where attributes are available.
            isReadAttr = readBooleanAttribute(xml, READ_TAG, isReadAttr);
            isWriteAttr = readBooleanAttribute(xml, WRITE_TAG, isWriteAttr);
            isNotificationAttr = readBooleanAttribute(
                    xml, NOTIFICATION_TAG, isNotificationAttr);
            isIndicationAttr = readBooleanAttribute(xml,INDICATION_TAG, isIndicationAttr);

            characteristic = new BleCharacteristic(nameValue, uuid,
                                                            isReadAttr, isWriteAttr,
                                                            isNotificationAttr, isIndicationAttr);
        }
        // The element is consumed whether or not the characteristic was valid, so the caller's
        // loop stays in step with the document.
        consumeTag(xml);
        return characteristic;
    }

    /**
     * Called on a ble_connection_manager start tag. Returns true only for enabled="true" and false
     * for any other or missing value, then consumes the element.
     */
    private boolean parseBleConnectionManager(XmlPullParser xml) {
        String attValue;
        boolean enabled = false;

        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if (null != attValue) {
            if (attValue.equals(TRUE_VALUE)) {
                enabled = true;
            }
        }

        consumeTag(xml);
        return enabled;
    }
    /**
     * Called on a supported_rcu start tag; the name attribute sets the RCU type when present.
     * Child elements go to the filter, connection-parameter, feature, key-chart and extra-config
     * parsers. Each of these writes into the same RcuTypeConfig and consumes through its own end
     * tag. The object is returned on the closing tag, and also, partly filled, if the document
     * ends first.
     */
    private RcuTypeConfig parseSupportedRcu(XmlPullParser xml) {
        String attribute = xml.getAttributeValue(null, NAME_TAG);
        RcuTypeConfig rcuType = new RcuTypeConfig();
        if (null != attribute) {
            rcuType.setRcuType(attribute);
        }

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: rcuType = " + attribute);

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(FILTERS_TAG)) {
                        parseRcuFilters(xml, rcuType);
                    } else if (tagName.equals(CONNECTION_PARAMS_TAG)) {
                        parseConnectionParams(xml, rcuType);
                    } else if (tagName.equals(SUPPORTED_FEATURES_TAG)) {
                        parseSupportedFeatures(xml, rcuType);
                    } else if (tagName.equals(KEY_CHART_TAG)) {
                        parseKeyChart(xml, rcuType);
                    } else if (tagName.equals(EXTRA_RCU_CONFIG_TAG)) {
                        parseExtraRcuConfig(xml, rcuType);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return rcuType;
            }
        }

        return rcuType;
    }

    /**
     * Consumes the key_chart element so the caller's loop stays in step; nothing from it is
     * written to the config.
     */
    private boolean parseKeyChart(XmlPullParser xml, RcuTypeConfig config) {
        return consumeTag(xml);
    }

    /**
     * Called on the supported_rcus start tag. Each supported_rcu child becomes one RcuTypeConfig,
     * in document order, and other children are skipped. Returns null instead of an empty array
     * when there are none, so the config provider then gets null for its RCU list.
     */
    private RcuTypeConfig[] parseSupportedRcus(XmlPullParser xml) {
        ArrayList<RcuTypeConfig> rcuTypes = new ArrayList<RcuTypeConfig>();
        int eventType = -1;
        // The loop stops on END_DOCUMENT, which a parser exception also produces, or on the
        // closing supported_rcus tag checked after the switch.
        while (true) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null != tagName) {
                        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                        if (tagName.equals(SUPPORTED_RCU_TAG)) {
                            // parseSupportedRcu consumes through the supported_rcu end tag, so the
                            // loop carries on with the next sibling.
                            RcuTypeConfig parameters = parseSupportedRcu(xml);
                            if (null != parameters) {
                                rcuTypes.add(parameters);
                            }
                        } else {
                            consumeTag(xml);
                        }
                    }
                    break;
            }
            if (eventType == XmlPullParser.END_TAG) {
                break;
            }
        }
        int size = rcuTypes.size();
        if (size > 0) {
            RcuTypeConfig[] rcuTypeArray = new RcuTypeConfig[size];
            return rcuTypes.toArray(rcuTypeArray);
        }
        return null;
    }

    /**
     * Called on the root config start tag, and reads its version attribute first. The project
     * version and name come from the attributes of a uas_config child, extra settings from
     * extra_config, RCU types from supported_rcus and the connection manager from
     * connection_manager_config. voice_recognition_config and unknown children are skipped. On the
     * closing tag all parts go into one ConfigProvider, and parts that are absent stay null. If
     * the document ends first, null is returned.
     */
    private ConfigProvider parseConfigElement(XmlPullParser xml) {
        String versionString;
        String uasVersion = null;
        String projectName = null;
        HashMap<String, String> configBlobs = null;
        RcuTypeConfig[] supportedRcus = null;
        ConfigProvider configProvider = null;
        // Default kept when no connection_manager_config child appears: BLE connection manager
        // off.
        ICfgConnectionManager cmConfig = new ConnectionManagerConfig(false);

        versionString = xml.getAttributeValue(null, VERSION_TAG);
        if (null != versionString) {
            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Config Spec Version = " + versionString);
        }

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        continue;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    // A nested config start tag is not consumed. Its children are handled at this
                    // level, and its closing tag is then taken as the end of this element.
                    if (tagName.equals(CONFIG_TAG)) {
                        continue;
                    } else if (tagName.equals(UAS_CONFIG_TAG)) {
                        uasVersion = xml.getAttributeValue(null, VERSION_TAG);
                        projectName = xml.getAttributeValue(null, NAME_TAG);
                        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: version = " + uasVersion
                                + ", name = " + projectName);
                        // only the attributes are used, the element content is skipped
                        consumeTag(xml);
                    } else if (tagName.equals(EXTRA_CONFIG_TAG)) {
                        // A repeated extra_config, supported_rcus or connection_manager_config
                        // child replaces the earlier result rather than merging with it.
                        configBlobs = parseExtraConfig(xml);
                    } else if (tagName.equals(SUPPORTED_RCUS_TAG)) {
                        supportedRcus = parseSupportedRcus(xml);
                    } else if (tagName.equals(CONNECTION_MANAGER_CONFIG_TAG)) {
                        cmConfig = parseConnectionManager(xml);
                    } else if (tagName.equals(VOICE_RECOGNITION_CONFIG_TAG)) {
                        consumeTag(xml);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    configProvider = new ConfigProvider(
                            versionString, uasVersion,
                            projectName, configBlobs,
                            supportedRcus, cmConfig);
                    return configProvider;
            }
        }

        return configProvider;
    }

    /**
     * Decodes the bytes as UTF-8 with namespace processing off, so attributes are looked up by
     * their plain names. Returns the ConfigProvider built from a config root element, or null when
     * there is none. A parser exception is printed and ends the reading of the element it occurs in.
     */
    public ConfigProvider parse(byte[] configXmlStream) {
        // The whole configuration is already in memory; the stream only wraps the array for the
        // parser.
        ByteArrayInputStream in_s = new ByteArrayInputStream(configXmlStream);

        XmlPullParserFactory pullParserFactory = null;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }
        // Namespace processing is switched off on the factory before newPullParser, so the parser
        // created below uses that setting.
        pullParserFactory.setNamespaceAware(false);

        XmlPullParser xml = null;
        try {
            xml = pullParserFactory.newPullParser();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }

        try {
            xml.setInput(in_s, "UTF-8");
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        }

        ConfigProvider configProvider = null;
        int eventType = -1;
        // Only a root element named config is parsed. Any other root element is skipped whole,
        // including any config nested inside it, and null is returned.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Start document");
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        continue;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(CONFIG_TAG)) {
                        // parseConfigElement leaves the parser on the closing config tag, so for a
                        // config root the next event is normally END_DOCUMENT, which ends the
                        // loop.
                        configProvider = parseConfigElement(xml);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                // If an end tag reaches this level, parsing stops and the provider found so far,
                // possibly null, is returned.
                case XmlPullParser.END_TAG:
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"End tag " + xml.getName());
                    return configProvider;
            }
        }

        if (eventType == XmlPullParser.END_DOCUMENT) {
            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"End document");
        }
        return configProvider;
    }

    /**
     * Reads an attribute of the current start tag as a boolean. Only "true" changes the result
     * from the default. "false" and invalid values both keep the default and differ only in that
     * an invalid value is logged. With default false: "true" gives true, "false" gives false and
     * "yes" warns and gives false. A missing or empty attribute warns that it is not specified and
     * gives false. Every outcome is also logged at debug level.
     */
    private boolean readBooleanAttribute(
            XmlPullParser xml, String attribute, boolean defaultValue) {
        boolean value = defaultValue;
        String attValue;

        attValue = xml.getAttributeValue(null, attribute);

        if (null == attValue || "".equals(attValue)) {
            value = defaultValue;

            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attribute " + attribute + " not specified");
        } else {
            if (attValue.equals(TRUE_VALUE)) {
                value = true;
            } else if (!attValue.equals(FALSE_VALUE)) {

                UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attribute " + attribute + " invalid");
            }
        }
        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attribute " + attribute + ": " + value);

        return value;
    }

    /**
     * Called on a filters start tag. vendor_id and product_id take their value attribute, and
     * rcu_names and rcu_address are parsed into match-name lists and address ranges. Returns true
     * on the closing filters tag and false if the document ends first.
     */
    private boolean parseRcuFilters(XmlPullParser xml, RcuTypeConfig rcuType) {
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(VENDOR_ID_TAG)) {
                        String vendorID = parseValueAttr(xml);
                        // The setter is called even when parseValueAttr returns null for a missing
                        // attribute or an unterminated element, so a later vendor_id without a
                        // value replaces an earlier one with null.
                        rcuType.setVendorId(vendorID);
                    } else if (tagName.equals(PRODUCT_ID_TAG)) {
                        String productID = parseValueAttr(xml);
                        rcuType.setProductId(productID);
                    } else if (tagName.equals(RCU_NAMES_TAG)) {
                        parseRcuNames(xml, rcuType);
                    } else if (tagName.equals(RCU_ADDRESS_TAG)) {
                        parseRcuAddress(xml, rcuType);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    return true;
            }
        }
        return false;
    }

    /**
     * Called on a supported_features start tag. A fresh RcuFeatures is filled by the ota, voice,
     * finder, battery, quickset, rf, rapi and hid_keys handlers and by each service child. On the
     * closing tag the collected services are attached, only if there is at least one, and the
     * features object is set on the RCU type. If the document ends first, nothing is set and false
     * is returned.
     */
    private boolean parseSupportedFeatures(XmlPullParser xml, RcuTypeConfig rcuType) {
        RcuFeatures supportedFeatures = new RcuFeatures();
        ArrayList<RcuService> supportedServices = new ArrayList<RcuService>();

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(OTA_TAG)) {
                        parseOta(xml, supportedFeatures);
                    } else if (tagName.equals(VOICE_TAG)) {
                        parseVoice(xml, supportedFeatures);
                    } else if (tagName.equals(FINDER_TAG)) {
                        parseFinder(xml, supportedFeatures);
                    } else if (tagName.equals(BATTERY_TAG)) {
                        parseBattery(xml, supportedFeatures);
                    } else if (tagName.equals(QUICKSET_TAG)) {
                        parseQuickset(xml, supportedFeatures);
                    } else if (tagName.equals(RF_TAG)) {
                        parseRf(xml, supportedFeatures);
                    } else if (tagName.equals(RAPI_TAG)) {
                        parseRapi(xml, supportedFeatures);
                    } else if (tagName.equals(HID_KEYS_TAG)) {
                        parseHidKeys(xml, supportedFeatures);
                    } else if (tagName.equals(SERVICE_TAG)) {
                        // A service without a valid name and uuid comes back null and is logged;
                        // the remaining features still parse.
                        RcuService service = parseService(
                                xml, supportedFeatures);
                        if (null != service) {
                            supportedServices.add(service);
                        } else {

                            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Error parsing tag: " + tagName);
                        }
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    int size = supportedServices.size();
                    if (size > 0) {
                        RcuService[] svcArray = new RcuService[size];
                        supportedFeatures.setAdditionalServices (
                                supportedServices.toArray(svcArray));
                    }
                    rcuType.setSupportedFeatures(supportedFeatures);
                    return true;
            }
        }
        return false;
    }

    /**
     * Called on an ota start tag. Background OTA is read only when enabled is "true".
     * enabled="false" bg_ota_support="true" leaves both off, while enabled="true"
     * bg_ota_support="true" turns both on. Both flags are stored only when the element's end tag
     * is reached; otherwise the features are left unchanged.
     */
    private boolean parseOta(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        boolean bg_ota_supported = false;

        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if ((null != attValue) && (attValue.equals(TRUE_VALUE))) {
            supported = true;
            attValue = xml.getAttributeValue(null, BG_OTA_SUPPORT_TAG);
            if ((null != attValue) && attValue.equals(TRUE_VALUE)) {
                bg_ota_supported = true;
        }
    }

    // consumeTag moves the parser off the start tag, so both attributes are read before it.
    boolean isValidTag = consumeTag(xml);

    if (isValidTag) {
        supportedFeatures.setOtaSupported(supported);
        supportedFeatures.setBgOtaSupported(bg_ota_supported);
    }

    return isValidTag;
}

    /**
     * Called on a voice start tag. Each protocol child is handed to parseVoiceProtocol, which adds
     * enabled protocols whatever the voice element's own enabled attribute says. The
     * voice-supported flag is set only on the closing voice tag. If the document ends first, the
     * flag is not set and false is returned.
     */
    private boolean parseVoice(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        boolean res = true;

        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if (null != attValue) {
            if (attValue.equals(TRUE_VALUE)) {
                supported = true;
            }
        }

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(PROTOCOL_TAG)) {
                        parseVoiceProtocol(xml, supportedFeatures);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The flag is written only here, so a voice element cut off by the end of the
                    // document leaves it unset, while protocols already added remain.
                    supportedFeatures.setVoiceSupported(supported);
                    return res;
            }
        }
        res = false;
        return res;
    }

    /**
     * Called on a protocol start tag inside voice. The type maps uapi-voice to 1, google-ble-voice
     * to 2 and msbc-voice to 3; anything else or a missing type gives 0. The encoding maps adpcm
     * to 1, msbc to 2 and anything else to 0. Example: enabled="true" type="msbc-voice"
     * sample-rate="16000" bits-per-sample="16" channels="1" encoding="msbc" adds VoiceProtocol(3,
     * 16000, 16, 1, 2). A protocol is added only when enabled is "true" and its end tag was
     * reached.
     */
    private boolean parseVoiceProtocol(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String enabledValue = xml.getAttributeValue(null, ENABLED_TAG);

        int type = 0;
        boolean isValidTag;

        boolean enabled = ((null != enabledValue) && (enabledValue.equals(TRUE_VALUE)));

        String attValue = xml.getAttributeValue(null, TYPE_TAG);
        if (null != attValue) {
            if (attValue.equals(UAPI_VOICE_TYPE)) {
                type = 1;
            } else if (attValue.equals(GOOGLE_BLE_VOICE_TYPE)) {
                type = 2;
            } else if (attValue.equals(MSBC_VOICE_TYPE)) {
                type = 3;
            }
        }

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + enabledValue +
        ", proto = " + attValue);

        // The numeric fields stay 0 when the attribute is missing or not a decimal int, or when
        // the protocol type does not read them. A type 2 protocol is therefore added with all four
        // values at 0.
        int sampRate = 0;
        int bps = 0;
        int channels = 0;
        int encoding_int = 0;
        String encoding = null;

        // audio format attributes are only read for the uapi and msbc voice protocols
        if ((1 == type)
            || (3 == type)) {
            attValue = xml.getAttributeValue(null, SAMPLE_RATE_TAG);
            if (null != attValue) {
                try {
                    sampRate = Integer.parseInt(attValue, 10);
                } catch (NumberFormatException e) {
                }
            }

            attValue = xml.getAttributeValue(null, BITS_PER_SAMPLE_TAG);
            if (null != attValue) {
                try {
                    bps = Integer.parseInt(attValue, 10);
                } catch (NumberFormatException e) {
                }
            }

            attValue = xml.getAttributeValue(null, CHANNELS_TAG);
            if (null != attValue) {
                try {
                    channels = Integer.parseInt(attValue, 10);
                } catch (NumberFormatException e) {
                }
            }

            attValue = xml.getAttributeValue(null, ENCODING_TAG);
            if (null != attValue) {
                if (attValue.equals(ADPCM_ENCODING)) {
                    encoding_int = 1;
                } else if (attValue.equals(MSBC_ENCODING)) {
                    encoding_int = 2;
                }
            }
            // The raw encoding text is kept only for the debug line below; the value passed on is
            // encoding_int.
            encoding = attValue;

            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: sampRate = " + sampRate + ", bps = "
                    + bps + ", channels = " + channels + ", encoding = " + encoding);

        }

        // All attributes were read above, before this call moves the parser to the end tag.
        isValidTag = consumeTag(xml);
        if (!isValidTag) {

            UasLogger.logWarning(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Parsing error!");

        } else if (enabled) {
            supportedFeatures.addVoiceProtocol(
                    new VoiceProtocol(
                            type, sampRate, bps, channels, encoding_int));
        }

        return isValidTag;
    }

    /**
     * Called on a finder start tag, and follows the same structure as parseVoice. Protocol
     * children go to parseFinderProtocol, and the finder-supported flag is set only on the closing
     * tag. If the document ends first, the flag is not set and false is returned.
     */
    private boolean parseFinder(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        boolean res = true;

        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if (null != attValue) {
            if (attValue.equals(TRUE_VALUE)) {
                supported = true;
            }
        }

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(PROTOCOL_TAG)) {
                        parseFinderProtocol(xml, supportedFeatures);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    supportedFeatures.setFinderSupported(supported);
                    return res;
            }
        }
        res = false;
        return res;
    }

    /**
     * Maps uapi-finder to type 1 and ble-finder to 2; anything else or a missing type gives 0. The
     * type is recorded with its enabled flag before the element is consumed, unlike the voice
     * protocol. So the record is kept even if the end tag is never reached, and disabled or type 0
     * entries are recorded too. Example: type="ble-finder" enabled="false" records type 2 as not
     * enabled.
     */
    private boolean parseFinderProtocol(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String enabledValue = xml.getAttributeValue(null, ENABLED_TAG);

        int type = 0;
        boolean enabled = ((null != enabledValue) && (enabledValue.equals(TRUE_VALUE)));

        String attValue = xml.getAttributeValue(null, TYPE_TAG);
        if (null != attValue) {
            if (attValue.equals(UAPI_FINDER_TYPE)) {
                type = 1;
            } else if (attValue.equals(BLE_FINDER_TYPE)) {
                type = 2;
            }
        }

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + enabledValue +
        ", type = " + attValue);

        supportedFeatures.setFinderProtocolSupported(type, enabled);

        boolean isValidTag  = consumeTag(xml);
        return isValidTag;
    }

    /**
     * Called on a battery start tag. The battery-supported flag comes from the enabled attribute
     * and is set only on the closing tag, and protocol children are handed to
     * parseBatteryProtocol.
     */
    private boolean parseBattery(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        boolean res = true;

        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if ((null != attValue) && (attValue.equals(TRUE_VALUE))) {
            supported = true;
        }

        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                eventType = xml.next();
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            } catch (IOException ex) {
                ex.printStackTrace();
                eventType = XmlPullParser.END_DOCUMENT;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xml.getName();
                    if (null == tagName) {
                        break;
                    }
                    UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"Found tag: " + tagName);
                    if (tagName.equals(PROTOCOL_TAG)) {
                        parseBatteryProtocol(xml, supportedFeatures);
                    } else {
                        consumeTag(xml);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    supportedFeatures.setBatterySupported(supported);
                    return res;
            }
        }
        res = false;
        return res;
    }

    /**
     * Maps uapi-battery to type 1, ble-battery to 2 and anything else to 0. It records the type
     * and its enabled flag before consuming the element, so the record stays even if the end tag
     * is never reached.
     */
    private boolean parseBatteryProtocol(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String enabledValue = xml.getAttributeValue(null, ENABLED_TAG);

        int type = 0;
        boolean enabled = ((null != enabledValue) && (enabledValue.equals(TRUE_VALUE)));

        String attValue = xml.getAttributeValue(null, TYPE_TAG);
        if (null != attValue) {
            if (attValue.equals(UAPI_BATTERY_TYPE)) {
                type = 1;
            } else if (attValue.equals(BLE_BATTERY_TYPE)) {
                type = 2;
            }
        }

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + enabledValue +
        ", type = " + attValue);

        supportedFeatures.setBatteryProtocolSupported(type, enabled);

        boolean isValidTag = consumeTag(xml);
        return isValidTag;
    }

    /**
     * Called on a quickset start tag. The flag is stored only if the element's end tag is reached;
     * a truncated document leaves the features unchanged.
     */
    private boolean parseQuickset(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if ((null != attValue) && (attValue.equals(TRUE_VALUE))) {
            supported = true;
        }

        boolean isValidTag = consumeTag(xml);

        if (isValidTag) {
            supportedFeatures.setQsApiSupported(supported);
        }

        return isValidTag;
    }

    /**
     * Follows the parseQuickset pattern for the rf flag: enabled="true" sets it, any other or
     * missing value clears it, and nothing is stored unless the end tag is reached.
     */
    private boolean parseRf(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if ((null != attValue) && (attValue.equals(TRUE_VALUE))) {
            supported = true;
        }

        boolean isValidTag = consumeTag(xml);

        if (isValidTag) {
            supportedFeatures.setRfSupported(supported);
        }

        return isValidTag;
    }

    /**
     * Consumes the rapi element; nothing from it is stored in the features.
     */
    private boolean parseRapi(XmlPullParser xml, RcuFeatures supportedFeatures) {
        return consumeTag(xml);
    }

    /**
     * Follows the same pattern for the HID-key flag: it is set from enabled="true" and stored only
     * after the element's end tag is reached.
     */
    private boolean parseHidKeys(XmlPullParser xml, RcuFeatures supportedFeatures) {
        String attValue;
        boolean supported = false;
        attValue = xml.getAttributeValue(null, ENABLED_TAG);

        UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: enabled = " + attValue);
        if ((null != attValue) && (attValue.equals(TRUE_VALUE))) {
            supported = true;
        }

        boolean isValidTag = consumeTag(xml);

        if (isValidTag) {
            supportedFeatures.setHidKeySupported(supported);
        }

        return isValidTag;
    }


    /**
     * Called on a start tag. Returns its value attribute and consumes the element, but returns
     * null when the attribute is missing or the end tag is never reached. Example: <vendor_id
     * value="x"/> gives "x".
     */
    private String parseValueAttr(XmlPullParser xml) {
        String attValue;
        String value = null;

        attValue = xml.getAttributeValue(null, VALUE_TAG);

        if (null != attValue) {
            UasLogger.logDebug(UAS_SYS_CONFIG_LAYER,LOG_TAG,"attributes: value = " + attValue);
            value = attValue;
        }

        if (!consumeTag(xml)) {
            value = null;
        }

        return value;
    }
}
