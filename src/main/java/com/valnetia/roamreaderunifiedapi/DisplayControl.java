/*
 * Commands for a reader's screen and backlight. Each is sent to the device, and its result comes
 * back through the DeviceResponseHandler passed in, not as a return value.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

import java.util.List;

/**
 * The display of a reader. Every command answers through its handler.
 */
public interface DisplayControl {
	void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler);

	void clearDisplay(DeviceResponseHandler deviceResponseHandler);

	void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler);

	void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Takes the same arguments as writeText; only the command it sends differs.
	 */
	void writeTextUsingCodeTable(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler deviceResponseHandler);

	/**
	 * The cardholder's choice comes back under Parameter.CustomMenuSelectionResponse.
	 */
	void showMenuOptions(String menuTitle, List<String> menuOptions, DisplayTextCharset charset, DeviceResponseHandler deviceResponseHandler);

	void changeBackgroundImage(String imageFileName, DeviceResponseHandler deviceResponseHandler);

	/**
	 * The colour is given as three separate int channels.
	 */
	void changeBackgroundColor(int red, int green, int blue, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Both settings are boxed types, unlike enableBackLight's plain boolean.
	 */
	void setBacklightControl(Boolean enableOnStartup, Byte brightnessLevel, DeviceResponseHandler deviceResponseHandler);
}
