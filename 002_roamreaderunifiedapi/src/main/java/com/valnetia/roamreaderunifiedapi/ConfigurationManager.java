package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/**
 * Per-device configuration commands. AutoDetectDeviceManager hands out the active device's
 * instance, so a reference taken before detection switches types still targets the old device.
 * AutoDetectDeviceManager also uses readVersion to check a LandiReader's hardware type. That
 * response must carry ReaderVersionInfo, or it is treated as an error.
 */
public interface ConfigurationManager {
	/**
	 * Activate a device
	 * @param device
	 * @return
	 */
	Boolean activateDevice(Device device);
	
	/**
	 * Retrieve a list of available devices for the active {@link DeviceManager}
	 * @return
	 */
	List<Device> getAvailableDevices();
	
	/**
	 * Read device version information
	 * @param deviceResponseHandler
	 */
	void readVersion(DeviceResponseHandler deviceResponseHandler);
	
	/**
	 * Delete all stored AID data (terminal data, card data, DOLs, host AID list)
	 * @param deviceResponseHandler
	 */
	void clearAIDSList(DeviceResponseHandler deviceResponseHandler);
	
	/**
	 * Delete all stored Public Key data
	 * @param deviceResponseHandler
	 */
	void clearPublicKeys(DeviceResponseHandler deviceResponseHandler);

    /**
     * Like the other commands taking a DeviceResponseHandler, this reports its result through the
     * handler's onResponse as a Parameter map. Error maps built by BaseDeviceManager carry
     * Command, ResponseCode.Error and ErrorCode. The setExpected methods take no handler and so
     * report nothing.
     */
    void resetDevice(DeviceResponseHandler deviceResponseHandler);
    
    /**
     * 
     * @param publicKey
     * @param deviceResponseHandler
     */
    void submitPublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler);

    /**
     * Invalidates the corresponding public key so that it cannot be used by the kernel to process a transaction.
     * @param publicKey
     */
	void revokePublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Send an Application Identifier to be added to the list of Application Identifiers the kernel will support during a transaction.
	 * @param applicationIdentifiers
	 */
	void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Configure the kernel to request card data specific to the given AIDs.
	 * @param applicationIdentifiers
	 */
	void submitContactlessAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler);
	
    /**
     * Configure the set of terminal data requested from the card during a transaction.
     * @param parameters
     */
    void setExpectedOnlineDOL(List<Parameter> parameters);

    /**
     * Configure the set of terminal data requested from the card during a transaction.
     * @param parameters
     */
    void setExpectedAmountDOL(List<Parameter> parameters);

    /**
     * 
     * @param parameters
     */
    void setExpectedResponseDOL(List<Parameter> parameters);

	/**
	 * 
	 * @param parameters
	 * @param deviceResponseHandler
	 */
	void setOnlineDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);

	/**
	 * 
	 * @param parameters
	 * @param deviceResponseHandler
	 */
	 void setAmountDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);

	 /**
	  * 
	  * @param parameters
	  * @param deviceResponseHandler
	  */
	void setResponseDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Enable beeper on device. 
	 * @param deviceResponseHandler
	 */
	void generateBeep(DeviceResponseHandler deviceResponseHandler);
	
	/**
	 * Configure the display options for the device
	 * @param deviceResponseHandler
	 */
	void setUserInterfaceOptions(DeviceResponseHandler deviceResponseHandler); 
	
	/**
	 * 
	 * @param commandTimeout
	 */
	void setCommandTimeout(Integer commandTimeout);
	
	/**
	 * Returned directly rather than through a handler.
	 */
	DisplayControl getDisplayControl();
	KeyPadControl getKeypadControl();
	/**
	 * Capabilities come back through the handler, not as a return value.
	 */
	void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler);

	
    /**
     * allows for any raw command to be issued by the SDK
     * @param rawCommand
     * @param deviceResponseHandler
     */
	void sendRawcommand(String rawCommand, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Mind the order here: displayLineWidth comes before additionalDisplayLineConfiguration, while
	 * the longer overload takes them the other way round. Both are Byte, so swapped arguments
	 * still compile.
	 */
	void setUserInterfaceOptions(Integer customMessageTimeout,
			LanguageCode securityPacketLanguage, Byte displayLineWidth,
			Byte additionalDisplayLineConfiguration,
			DeviceResponseHandler deviceResponseHandler);


	/**
	 * @param customMessageTimeout
	 * @param securityPacketLanguage
	 * @param isClearScreenActivated
	 * @param customIdleMessages
	 * @param additionalDisplayLineConfiguration
	 * @param displayLineWidth
	 * @param charWidth
	 * @param messageWidthCropping
	 * @param deviceResponseHandler
	 */
	void setUserInterfaceOptions(Integer customMessageTimeout,
			LanguageCode securityPacketLanguage, Boolean isClearScreenActivated,
			List<LanguageCode> customIdleMessages,
			Byte additionalDisplayLineConfiguration, Byte displayLineWidth,
			Byte charWidth, Byte messageWidthCropping,
			DeviceResponseHandler deviceResponseHandler);
	
	
	/**
	 * 
	 * @param parameters
	 */
	void setExpectedContactlessOnlineDOL(List<Parameter> parameters);
	
	/**
	 * 
	 * @param parameters
	 */
	void setExpectedContactlessResponseDOL(List<Parameter> parameters);

	/**
	 * 
	 * @param parameters
	 * @param deviceResponseHandler
	 */
    void setContactlessOnlineDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);
    
    
	/**
	 * 
	 * @param parameters
	 * @param deviceResponseHandler
	 */
    void setContactlessResponseDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);
    
	/**
	 * 
	 * @param deviceResponseHandler
	 */
	void enableContactless(DeviceResponseHandler deviceResponseHandler);
	
	/**
	 * 
	 * @param deviceResponseHandler
	 */
	void disableContactless(DeviceResponseHandler deviceResponseHandler);
    
    
	/**
	 * 
	 * @param tornFlagForEmv
	 * @param stripDataFlagForAEAndElec
	 * @param forceOnlineFlag
	 * @param limitedUseFlag
	 * @param hideEnhancedContactlessFlag
	 * @param requireET1Second
	 * @param disablePCFPrompt
	 * @param enableCDCVMPauseFlag
	 * @param transactionTimeoutFlag
	 * @param deviceResponseHandler
	 */
    void configureContactlessTransactionOptions(Boolean tornFlagForEmv,
			Boolean stripDataFlagForAEAndElec, Boolean forceOnlineFlag,
			Boolean limitedUseFlag, Boolean hideEnhancedContactlessFlag,
			Boolean requireET1Second, Boolean disablePCFPrompt,
			Boolean enableCDCVMPauseFlag, Boolean transactionTimeoutFlag,
			DeviceResponseHandler deviceResponseHandler);

    /**
     * 
     * @param tornFlagForEmv
     * @param stripDataFlagForAEAndElec
     * @param forceOnlineFlag
     * @param limitedUseFlag
     * @param hideEnhancedContactlessFlag
     * @param requireET1Second
     * @param disablePCFPrompt
     * @param enableCDCVMPauseFlag
     * @param transactionTimeoutFlag
     * @param ultralightSpeedFactor
     * @param deviceResponseHandler
     */
	void configureContactlessTransactionOptions(Boolean tornFlagForEmv,
			Boolean stripDataFlagForAEAndElec, Boolean forceOnlineFlag,
			Boolean limitedUseFlag, Boolean hideEnhancedContactlessFlag,
			Boolean requireET1Second, Boolean disablePCFPrompt,
			Boolean enableCDCVMPauseFlag, Boolean transactionTimeoutFlag,
			Integer ultralightSpeedFactor, DeviceResponseHandler deviceResponseHandler);

	
	/**
	 * Configures the time after which the reader goes to shut down mode.
	 * @param shutDownTimeOut   (in minutes) Time after reader goes to shut down mode
	 */
	void setShutDownModeTime(Integer shutDownTimeOut, DeviceResponseHandler deviceResponseHandler) ;
	
	
	/**
	 * Configures the time after which the reader goes to energy saver mode.
	 * @param energySaverTimeOut     (in minutes) Time after reader goes to energy saver mode
	 */
	void setEnergySaverModeTime(Integer energySaverTimeOut, DeviceResponseHandler deviceResponseHandler);
	

    /**
     * 
     * @param keyIndex
     * @param encKsn
     * @param encKey
     * @param encPin
     * @param epbName
     * @param epbVal
     * @param deviceResponseHandler
     */
    void loadSessionKey(Integer keyIndex, String encKsn, String encKey, String encPin, String epbName, String epbVal, DeviceResponseHandler deviceResponseHandler);
    
    
    /**
     * The KSN is delivered through the handler's response map, not returned.
     */
    void retrieveKSN(DeviceResponseHandler deviceResponseHandler);
   

}
