package com.elvora.uas;

/**
 * Parsed representation of UAS configuration file
 */
public interface IConfigProvider {

	/**
	 * Return project name -- this is to be used for
	 * diagnostics purposes
	 *
	 * @return	project name string
	 */
	String getProjectName();

	/**
	 * Return text representation of UAS library version number
	 *
	 * @return	library version string
	 */
	String getUasVersion();

	/**
	 * Return UAS configuration file format specification version -- this
	 * specifies the maximum format version supported, but lower
	 * versions will work too.
	 *
	 * @return	configuration compatibility string
	 */
	String getUasConfigSpecVersion();

	/**
	 * Return version of loaded UAS configuration
	 *
	 * @return	configuration version string
	 */
	String getUasConfigVersion();

	/**
	 * Return Android version (according to API level)
	 * on which this configuration has been optimized for
	 * use
	 *
	 * @return	Android API level
	 */
	int getTargetAndroidVersion();

	/**
	 * Return supported RCU types
	 *
	 * @return UAS supported RCU types
	 */
	ICfgSupportedRcuType[] getSupportedRcuTypes();

	/**
	 * Retrieve project specific parameter value.
	 * This is to be used for applications to
	 * retrieve parameters from UAS configuration file
	 * that are project specific. These parameters
	 * need to be prefixed by '+' sign and have
	 * Java-style naming, i.e.:
	 *
	 *         +fooCount={%d, 55}
	 *
	 * The parameter can also have nested values -- these are
	 * separated by commas.
	 *
	 * @param name	prameter name
	 * @return		parameter value (NULL if no parameter found)
	 */
	String		getExtraConfigBlob(String name);

	/**
	 * Return configuration parameters applicable to RCU
	 * connection management
	 *
	 * @return configuration parameters
	 */
	ICfgConnectionManager	getConnectionManagerConfig();
}
