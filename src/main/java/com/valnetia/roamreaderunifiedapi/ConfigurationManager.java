package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.io.IOException;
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

	void retrieveKSN(Integer keyLoadingIndex, DeviceResponseHandler deviceResponseHandler);

	void loadSessionKey(Integer keyLength, KeyUsage keyUsage, String keyData, String keyLoadingArea, String mKeyData, String keyDataVerification, DeviceResponseHandler deviceResponseHandler);

	void selectE2EKey(Integer keyLocationIndex, DeviceResponseHandler deviceResponseHandler);

	void setExpectedMagStripeDOL(List<Parameter> parameters);

	void setMagStripeDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler);

	void submitAIDWithTLVDataList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler);

	void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler);

	void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17,
			Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC,
			Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime,
			DeviceResponseHandler deviceResponseHandler);

	void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17,
			Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC,
			Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime,
			Boolean disableIssuerScript, DeviceResponseHandler deviceResponseHandler);

	void setUserInterfaceOptions(Integer timeoutSeconds, LanguageCode defaultLanguageCode, Set<LanguageCode> availableLanguageCodes,
			Boolean allowCardholderToChooseALanguage, Byte pinPadType, Byte backlightControl, DeviceResponseHandler deviceResponseHandler);

	void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler);

	void configureBeep(Boolean suppressMagneticCardActionBeep, Boolean suppressRemoveCardBeep, Boolean suppressEMVStartTransactionBeep,
			DeviceResponseHandler deviceResponseHandler);

	void bluetoothPairing(PairingBluetoothMode bluetoothMode, String pinCodeStatus, DeviceResponseHandler deviceResponseHandler);

	void readVersionExt(DeviceResponseHandler deviceResponseHandler);

	void readModuleVersion(DeviceResponseHandler deviceResponseHandler);

	void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler);

	void readCertificateFilesVersion(DeviceResponseHandler deviceResponseHandler);

	void getFirmwareChecksumInfo(FirmwareChecksumType firmwareChecksumType, DeviceResponseHandler deviceResponseHandler);

	void setFirmwareVersion(FirmwareComponentType firmwareComponentType, String version, DeviceResponseHandler deviceResponseHandler);

	void getFirmwareVersion(FirmwareComponentType firmwareComponentType, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Answered from the last error the communication layer saw, without a reader command.
	 */
	void getLastErrorCode(DeviceResponseHandler deviceResponseHandler);

	void launchEchoCommand(DeviceResponseHandler deviceResponseHandler);

	void turnOffDevice(DeviceResponseHandler deviceResponseHandler);

	void getCardInsertionStatus(DeviceResponseHandler deviceResponseHandler);

	void getCardInsertionStatus(SmartCardType cardType, DeviceResponseHandler deviceResponseHandler);

	void getCardPresenceInRFFieldStatus(DeviceResponseHandler deviceResponseHandler);

	void startLogRecord(DeviceResponseHandler deviceResponseHandler);

	void startLogRecord(Boolean transactionLogsOnly, DeviceResponseHandler deviceResponseHandler);

	void stopLogRecord(DeviceResponseHandler deviceResponseHandler);

	void startLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler);

	void stopLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler);

	/**
	 * The whole log comes in one response under Parameter.DeviceLogs, however many parts the
	 * reader sends it in.
	 */
	void retrieveLog(DeviceResponseHandler deviceResponseHandler);

	void deleteLog(DeviceResponseHandler deviceResponseHandler);

	void resetLog(DeviceResponseHandler deviceResponseHandler);

	void deleteRsaOaepPublicKey(String keyName, DeviceResponseHandler deviceResponseHandler);

	void selectRsaOaepPublicKey(String keyName, DeviceResponseHandler deviceResponseHandler);

	void updateRsaOaepPublicKeyDynamically(String keyName, String keyFile, String signature, DeviceResponseHandler deviceResponseHandler);

	void computeMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, String macData, DeviceResponseHandler deviceResponseHandler);

	void computeMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, Boolean isEncryptedPANIncludedInMacData,
			Integer encryptedPANOffset, Integer encryptedPANLength, String macData, DeviceResponseHandler deviceResponseHandler);

	void verifyMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, String mac, String macInputData, DeviceResponseHandler deviceResponseHandler);

	void performJsonProvisioning(String jsonFilePath, DeviceResponseHandler deviceResponseHandler) throws IOException;

	void performJsonProvisioningString(String jsonString, DeviceResponseHandler deviceResponseHandler);

	void getE2EEConfig(DeviceResponseHandler deviceResponseHandler);

	void setE2EECustomConfig(E2EEMode e2EEMode, int encTagLengthList, boolean encKSNLength, EndPanEncryptionType encPANDigits,
			EncryptionType encType, PaddingType padding, MSRFormat msrFormat, EMVFormat emvFormat, DeviceResponseHandler deviceResponseHandler);

	void resetE2EECustomConfig(DeviceResponseHandler deviceResponseHandler);

	void setE2EEObfuscationLevel(int selectedLevel, DeviceResponseHandler deviceResponseHandler);

	void destroyDeviceConfig(DeviceResponseHandler deviceResponseHandler);

	void enableRkiMode(DeviceResponseHandler deviceResponseHandler);

	void triggerRki(String serviceName, DeviceResponseHandler deviceResponseHandler);

	void getRKIErrorCode(DeviceResponseHandler deviceResponseHandler);
   

}
