/*
 * Callback interface receiving the current battery level on a change and on an alert.
 */
package com.elvora.uas;

public interface IBatteryLevelHandler {

	void handleBatteryLevelChange(int curr);

	void handleBatteryLevelAlert(int curr);
}
