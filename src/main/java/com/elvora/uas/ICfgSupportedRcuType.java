/*
 * One supported RCU type from the configuration: its type, vendor and product ids, features, name
 * matching rules (ignore-case, exact, prefix), address ranges, extra blobs, mode key, key map and
 * connection parameters.
 */
package com.elvora.uas;

import java.util.List;

public interface ICfgSupportedRcuType {

	String			getRcuType();
	String			getVendorId();
	String			getProductId();
	ICfgRcuFeatures	getSupportedFeatures();
	String[]		getIgnoreCaseMatchName();
	String[]		getExactMatchNames();
	String[]		getPrefixMatchName();
	List<String[]>	getRcuAddressRange();
	String			getExtraRcuConfigBlob(String name);
	int				getModeKey();
	List<Byte>		getKeyMap();
	ICfgRcuConnectionParams[]	getRcuConnectionParameters();
}
