/*
 * Turns typed arguments into complete reader commands written as hex strings. A static table,
 * filled once when the class loads, maps each Command to its four-byte header. Each public builder
 * assembles its data field with small encoders (one- and two-byte numbers, flags, text, LV and
 * TLV) and passes it to command, which adds the header, a two-byte length and the closing 00. The
 * class keeps no other state, so the builders can be called in any order.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import static com.valnetia.roamreaderunifiedapi.constants.Command.*;

import com.valnetia.roamreaderunifiedapi.KeyPadControl.PinByPassOption;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the reader's commands as hex text: CLA INS P1 P2 (the table below), the data's length in
 * two bytes, the data and "00". In the data, numbers are big-endian (one byte unless said), flags
 * one byte 01/00, enum values their byte, texts their character codes, and an LV field is its
 * byte count in two bytes followed by its bytes. EMV data goes as tag-length-value with each
 * Parameter's tag (LandiResponseParser.TEXT elements as text, all others as the hex given).
 */
public final class LandiCommandHelper {
	private LandiCommandHelper() {}

	/**
	 * Written only by table during class loading and read by command.
	 */
	private static final Map<Command, String> HEADERS = new EnumMap<>(Command.class);

	static {
		// FF81: EMV configuration and transactions (16: the display form of the user interface options, built below)
		table("FF81", "01", SubmitAIDsList, "02", SubmitAIDsWithTLVDataList, "03", SubmitContactlessAIDsList,
				"04", ClearAIDsList, "05", SubmitPublicKey, "06", ConfigureUserInterfaceOptions, "07", ClearPublicKeys,
				"08", RevokePublicKey, "09", ConfigureAmountDOLData, "0A", ConfigureOnlineDOLData,
				"0B", ConfigureResponseDOLData, "0C", ConfigureMagStripeDOL, "0D", ConfigureContactlessOnlineDOLData,
				"0E", ConfigureContactlessResponseDOLData, "0F", EnableContactless, "0F", DisableContactless,
				"10", ConfigureBeep, "11", SetApplicationSelectionFlag, "12", EnergySaverModeTime,
				"13", ShutDownModeTime, "14", JsonProvisioning, "15", ChangeSystemLanguage, "24", ConfigureContactlessTransaction,
				"30", EMVStartTransaction, "31", EMVFinalApplicationSelection, "32", EMVContinueTransaction,
				"33", EMVResumeTransaction, "34", StopTransaction, "35", MagStripeTransaction, "36", EncryptedDataStatus);
		// FF82: card
		table("FF82", "01", WaitForMagneticCardSwipe, "02", CardInsertionStatus, "03", CardPresenceInRFFieldStatus,
				"04", WaitForInsertion, "05", WaitForCardRemoval, "06", PowerUpCard, "07", PowerDownCard, "08", APDUExchange);
		// FF83: device
		table("FF83", "01", ReadVersion, "02", ReadVersionExt, "03", ReadCapabilities, "04", BatteryInfo,
				"05", BatteryInfoWithChargingStatus, "06", GenerateBeep, "07", ResetDevice, "08", TurnOffDevice,
				"09", GetFirmwareChecksumInfo, "0A", SetFirmwareVersion, "0B", GetFirmwareVersion, "0C", ReadModuleVersion,
				"0D", BluetoothPairing, "0F", StartLogRecord, "10", StopLogRecord, "11", StartLogRecordViaUSB,
				"12", StopLogRecordViaUSB, "13", RetrieveLog, "14", DeleteLog, "15", ResetLog);
		// FF84: keypad (FF8401 keyed card data is the short form built below)
		table("FF84", "02", KeyPadControl, "03", CollectZipCode, "04", CollectTipAmount, "05", CaptureKeyPress);
		// FF85: display
		table("FF85", "01", EnableBacklight, "02", ClearDisplay, "03", ReturnToHomeScreen, "04", DisplayText,
				"05", CustomMenuSelection, "06", ChangeBackgroundImage, "07", ChangeBackgroundColor,
				"08", SetBacklightControl, "09", DisplayPredefinedScreens);
		// FF86: value added services
		table("FF86", "01", GetVasVersion, "02", GetVasMerchantCount, "03", ClearVasMerchants, "04", GetVasErrorMessage,
				"05", GetVasExchangedMessageLog, "06", EnableVasMode, "07", EnableVasPlseState, "08", GetVasDataForMerchant,
				"09", EnableVasModeForMerchant, "0A", AddVasMerchant, "0B", StartVas);
		// FF87: keys and security
		table("FF87", "01", RetrieveKSN, "02", LoadSessionKey, "03", SelectE2EKey, "04", ReadKeyMappingInfo,
				"05", ReadCertificateFilesVersion, "06", EnableRkiMode, "07", GetRKIErrorCode, "08", GetE2EEConfig,
				"09", SetE2EECustomConfig, "0A", ResetE2EECustomConfig, "0B", E2EEObfuscationLevel,
				"0C", DestroyDeviceConfig, "0D", DeleteRsaOaepPublicKey, "0E", SelectRsaOaepPublicKey,
				"0F", UpdateRsaOaepPublicKeyDynamically, "10", ComputeMacMasterSession, "11", VerifyMacMasterSession);
	}

	/**
	 * Adds one header per pair, where p1AndCommands alternates a P1 string with its Command and
	 * each header is claIns + P1 + P2 00; for example, FF83 with 01 and ReadVersion gives
	 * FF830100. A later pair for the same Command replaces the earlier one. Two Commands may share
	 * a P1, as EnableContactless and DisableContactless do with 0F.
	 */
	private static void table(String claIns, Object... p1AndCommands) {
		// The pairs must be complete: with an odd count, the last P1 has no Command and reading
		// index i + 1 throws.
		for (int i = 0; i < p1AndCommands.length; i += 2)
			HEADERS.put((Command) p1AndCommands[i + 1], claIns + p1AndCommands[i] + "00");
	}

	/**
	 * The length is half the hex length, so the data must be whole bytes; ReadVersion with no data
	 * gives FF830100 + 0000 + 00 = FF830100000000.
	 */
	private static String command(Command command, String data) {
		return HEADERS.get(command) + twoBytes(data.length() / 2) + data + "00";
	}

	/**
	 * Keeps only the low eight bits, so 300 encodes as 2C and -1 as FF.
	 */
	private static String oneByte(int value) {
		return String.format("%02X", value & 0xFF);
	}

	/**
	 * Big-endian in four hex digits after masking to 16 bits, so 30000 gives 7530 and 70000 gives
	 * 1170.
	 */
	private static String twoBytes(int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	/**
	 * Takes a Boolean so that null is sent as 00, the same as false, instead of throwing.
	 */
	private static String flag(Boolean value) {
		return Boolean.TRUE.equals(value) ? "01" : "00";
	}

	/**
	 * Null becomes the empty string, so an absent text adds no bytes, or an LV of length 0000 when
	 * wrapped in lv.
	 */
	private static String text(String text) {
		return text == null ? "" : HexUtils.convertASCII2HexaDecimal(text);
	}

	/**
	 * A null field still takes its two length bytes, which keeps the fields after it in place; the
	 * hex 414243 gives 0003414243.
	 */
	private static String lv(String hex) {
		return hex == null ? "0000" : twoBytes(hex.length() / 2) + hex;
	}

	/**
	 * The length form grows with the value: under 128 bytes a single byte, under 256 bytes 81 plus
	 * one byte, otherwise 82 plus two bytes; a 200-byte value under DF01 starts DF0181C8.
	 */
	private static String tlv(String tag, String hex) {
		int length = hex.length() / 2;
		return tag + (length < 0x80 ? oneByte(length) : length < 0x100 ? "81" + oneByte(length) : "82" + twoBytes(length)) + hex;
	}

	/** The data elements of the map, those with a tag and a value. */
	private static String tlv(Map<Parameter, Object> props) {
		StringBuilder data = new StringBuilder();
		// Elements are written in the map's iteration order, so that order is the order the reader
		// receives them in.
		for (Map.Entry<Parameter, Object> entry : props.entrySet()) {
			// Entries without a tag or with a null value are skipped rather than sent empty.
			if (entry.getKey().getTag() != null && entry.getValue() != null) {
				// Any value type works through toString; values outside TEXT must already be
				// even-length hex, because tlv counts bytes as half the string length.
				String value = entry.getValue().toString();
				// TEXT members are turned into character codes first, so AB is sent as 4142 with
				// length byte 02.
				data.append(tlv(entry.getKey().getTag(), LandiResponseParser.TEXT.contains(entry.getKey()) ? text(value) : value));
			}
		}
		return data.toString();
	}

	// EMV configuration

	/** Each AID as an application template 61 holding 4F, and 87 and 50 when known. */
	public static String getSubmitAIDListCommand(Command command, List<ApplicationIdentifier> aids) {
		// The caller chooses which AID list command carries the templates, so one encoding serves
		// all the AID list variants in the table.
		StringBuilder data = new StringBuilder();
		for (ApplicationIdentifier aid : aids) {
			// The template nests TLVs: a 7-byte AID gives 4F07 plus 14 hex digits, 9 bytes in all,
			// so the outer element starts 6109. Priority and label are left out when null rather
			// than sent empty.
			String template = tlv("4F", aid.getAID())
					+ (aid.getPriorityIndicator() == null ? "" : tlv("87", aid.getPriorityIndicator()))
					+ (aid.getApplicationLabel() == null ? "" : tlv("50", text(aid.getApplicationLabel())));
			data.append(tlv("61", template));
		}
		return command(command, data.toString());
	}

	public static String getClearAIDsListCommand() {
		// With no data, the length field is 0000 and the command is just header, 0000 and 00;
		// every data-less builder below has this form.
		return command(ClearAIDsList, "");
	}

	/** The key as PublicKey.getFormattedString lays it out. */
	public static String getSubmitPublicKeyListCommand(PublicKey key) {
		return command(SubmitPublicKey, key.getFormattedString());
	}

	public static String getClearPubliKeysCommand() {
		return command(ClearPublicKeys, "");
	}

	/** RID and key index. */
	public static String getRevokePublicKeyCommand(PublicKey key) {
		// The two values are joined as given with no separator, so both must already be hex, and
		// the index starts wherever the RID ends.
		return command(RevokePublicKey, key.getRID() + key.getCAPublicKeyIndex());
	}

	/** The tags of the list, one after the other. */
	public static String getConfigureDOLListCommand(Command command, List<Parameter> dol) {
		// The DOL is a bare list of tags with no lengths; tagless parameters are dropped, so an
		// empty or all-tagless list sends length 0000.
		StringBuilder tags = new StringBuilder();
		for (Parameter parameter : dol) {
			if (parameter.getTag() != null)
				tags.append(parameter.getTag());
		}
		return command(command, tags.toString());
	}

	/** No data: the reader's own default options. */
	public static String getSetUserInterfaceOptionsCommand() {
		return command(ConfigureUserInterfaceOptions, "");
	}

	/**
	 * The short form that setUserInterfaceOptions builds (timeout in ms in two bytes, language,
	 * PIN pad, backlight), then the choice flag, the number of languages and each language.
	 */
	public static String getExtendedSetUserInterfaceOptionsCommand(int timeoutSeconds, LanguageCode defaultLanguage, Set<LanguageCode> languages,
			Boolean allowCardholderToChooseALanguage, byte pinPadType, byte backlightControl) {
		// The timeout is converted to milliseconds before the two-byte field, so 30 seconds gives
		// 7530, and anything above 65 seconds wraps. The language count is one byte, and the
		// languages follow in the set's iteration order.
		StringBuilder data = new StringBuilder(twoBytes(timeoutSeconds * 1000) + defaultLanguage.getISO689CodeInHex() + oneByte(pinPadType)
				+ oneByte(backlightControl) + flag(allowCardholderToChooseALanguage) + oneByte(languages.size()));
		for (LanguageCode language : languages)
			data.append(language.getISO689CodeInHex());
		return command(ConfigureUserInterfaceOptions, data.toString());
	}

	/**
	 * The options of a reader with a text display, under its own header FF 81 16: the custom
	 * message timeout in seconds in two bytes, the security packet language, the clear screen
	 * flag, the number of idle message languages and each one, then the additional display line
	 * configuration, the line width, the character width and the message width cropping.
	 */
	public static String getDisplayUserInterfaceOptionsCommand(int customMessageTimeout, LanguageCode securityPacketLanguage, Boolean isClearScreenActivated,
			List<LanguageCode> customIdleMessages, byte additionalDisplayLineConfiguration, byte displayLineWidth, byte charWidth, byte messageWidthCropping) {
		// Unlike the extended options above, this timeout goes into its two bytes as given, not
		// multiplied by 1000.
		StringBuilder data = new StringBuilder(twoBytes(customMessageTimeout) + securityPacketLanguage.getISO689CodeInHex() + flag(isClearScreenActivated)
				+ oneByte(customIdleMessages.size()));
		for (LanguageCode language : customIdleMessages)
			data.append(language.getISO689CodeInHex());
		data.append(oneByte(additionalDisplayLineConfiguration)).append(oneByte(displayLineWidth)).append(oneByte(charWidth)).append(oneByte(messageWidthCropping));
		// The header is written inline because FF8116 is not in the table, but the framing is the
		// same as in command: the two-byte data length, the data, then 00.
		return "FF811600" + twoBytes(data.length() / 2) + data + "00";
	}

	public static String getChangeSystemLanguageCommand(LanguageCode language) {
		// The language is sent only as its ISO code in hex, with no length.
		return command(ChangeSystemLanguage, language.getISO689CodeInHex());
	}

	public static String getEnableContactlessCommand(boolean enable) {
		// Both directions share P1 0F, so only the flag byte, 01 or 00, tells the reader to enable
		// or disable contactless.
		return command(enable ? EnableContactless : DisableContactless, flag(enable));
	}

	/** One byte: bit 0 magnetic card beep, bit 1 remove card beep, bit 2 start transaction beep suppressed. */
	public static String getConfigureBeepCommand(Boolean suppressMagneticCardActionBeep, Boolean suppressRemoveCardBeep, Boolean suppressEMVStartTransactionBeep) {
		// The Booleans are unboxed, so each must be non-null; suppressing only the remove card
		// beep gives 02, and all three give 07.
		return command(ConfigureBeep, oneByte((suppressMagneticCardActionBeep ? 1 : 0) | (suppressRemoveCardBeep ? 2 : 0) | (suppressEMVStartTransactionBeep ? 4 : 0)));
	}

	public static String getApplicationSelectionFlagCommand(ApplicationSelectionOption option) {
		return command(SetApplicationSelectionFlag, oneByte(option.getValue()));
	}

	/** Seconds in two bytes. */
	public static String getEnergySaverModeTimeCommand(int seconds) {
		// Values above 65535 seconds wrap through twoBytes.
		return command(EnergySaverModeTime, twoBytes(seconds));
	}

	/** Seconds in two bytes. */
	public static String getShutDownModeTimeCommand(int seconds) {
		return command(ShutDownModeTime, twoBytes(seconds));
	}

	/** The byte count of the JSON text to follow (four bytes), given its hex length. */
	public static String getStartJsonProvisioningCommand(int hexLength) {
		// Only the announced size is sent here: a hex length of 2048 gives 1024 bytes, written
		// 00000400, and an odd hex length rounds down.
		return command(JsonProvisioning, String.format("%08X", hexLength / 2));
	}

	// EMV transactions

	/** The command named under Parameter.Command, with the map's data elements. */
	public static String getTransactionCommand(DeviceType type, Map<Parameter, Object> props) {
		// The command comes from the map's Parameter.Command entry, so one builder serves every
		// transaction step in the table; the cast needs that entry to be a Command.
		return command((Command) props.get(Parameter.Command), tlv(props));
	}

	public static String getFinalAppSelectionCommand(Map<Parameter, Object> props) {
		// Same tagged-element data as a transaction step, but the header is always final
		// application selection.
		return command(EMVFinalApplicationSelection, tlv(props));
	}

	public static String getResumeTransactionCommand() {
		return command(EMVResumeTransaction, "");
	}

	public static String getTransactionStopCommand(Map<Parameter, Object> props) {
		return command(StopTransaction, tlv(props));
	}

	public static String getEncryptedDataStatusCommand() {
		return command(EncryptedDataStatus, "");
	}

	// card

	public static String getReadMagStripeCommand() {
		return command(WaitForMagneticCardSwipe, "");
	}

	public static String getCardInsertionStatusCommand(SmartCardType cardType) {
		return command(CardInsertionStatus, oneByte(cardType.getValue()));
	}

	public static String getCardPresenceInRFFieldStatusCommand() {
		return command(CardPresenceInRFFieldStatus, "");
	}

	/** Milliseconds in two bytes, then the interface. */
	public static String getWaitForInsertionCommand(int milliseconds, PaymentInterface paymentInterface) {
		// A 5000 ms wait gives 1388 followed by the interface byte; waits over 65535 ms wrap.
		return command(WaitForInsertion, twoBytes(milliseconds) + oneByte(paymentInterface.getValue()));
	}

	/** Milliseconds in two bytes, then the interface. */
	public static String getWaitForCardRemovalCommand(int milliseconds, PaymentInterface paymentInterface) {
		return command(WaitForCardRemoval, twoBytes(milliseconds) + oneByte(paymentInterface.getValue()));
	}

	public static String getPowerCardCommand(boolean powerUp, PaymentInterface paymentInterface) {
		// Power up and power down carry the same interface byte and differ only in P1, 06 or 07.
		return command(powerUp ? PowerUpCard : PowerDownCard, oneByte(paymentInterface.getValue()));
	}

	/** Response type, interface, page number in two bytes. */
	public static String getAPDUExchangeCommand(APDUResponseType type, PaymentInterface paymentInterface, int page) {
		// The data is always four bytes, so the length field is always 0004.
		return command(APDUExchange, oneByte(type.getValue()) + oneByte(paymentInterface.getValue()) + twoBytes(page));
	}

	// device

	public static String getReadVersionCommand() {
		return command(ReadVersion, "");
	}

	public static String getReadVersionCommandExt() {
		return command(ReadVersionExt, "");
	}

	public static String getReadCapabilitiesCommand() {
		return command(ReadCapabilities, "");
	}

	public static String getBatteryStatusCommand() {
		return command(BatteryInfo, "");
	}

	public static String getBatteryLevelWithChargingStatusCommand() {
		return command(BatteryInfoWithChargingStatus, "");
	}

	public static String getGenerateBeepCommand() {
		return command(GenerateBeep, "");
	}

	public static String getResetReaderCommand() {
		return command(ResetDevice, "");
	}

	public static String getTurnOffDeviceCommand() {
		return command(TurnOffDevice, "");
	}

	public static String getFirmwareChecksumCommand(FirmwareChecksumType type) {
		return command(GetFirmwareChecksumInfo, oneByte(type.getValue()));
	}

	/** Component, then the version text. */
	public static String getSetFirmwareVersionCommand(FirmwareComponentType component, String version) {
		// The version text has no length of its own, so it runs to the end of the data.
		return command(SetFirmwareVersion, oneByte(component.getValue()) + text(version));
	}

	public static String getGetFirmwareVersionCommand(FirmwareComponentType component) {
		return command(GetFirmwareVersion, oneByte(component.getValue()));
	}

	public static String getReadModuleVersionCommand() {
		return command(ReadModuleVersion, "");
	}

	/** Mode, then the PIN code status text when given. */
	public static String getBluetoothPairingCommand(PairingBluetoothMode mode, String pinCodeStatus) {
		// A null status adds nothing, which leaves only the mode byte.
		return command(BluetoothPairing, oneByte(mode.getValue()) + text(pinCodeStatus));
	}

	// logs

	public static String getStartLogRecordCommand(Boolean transactionLogsOnly) {
		// A null argument is sent as 00, the same as false.
		return command(StartLogRecord, flag(transactionLogsOnly));
	}

	public static String getStopLogRecordCommand() {
		return command(StopLogRecord, "");
	}

	public static String getStartLogRecordViaUSBCommand() {
		return command(StartLogRecordViaUSB, "");
	}

	public static String getStopLogRecordViaUSBCommand() {
		return command(StopLogRecordViaUSB, "");
	}

	public static String getRetrieveLogCommand() {
		return command(RetrieveLog, "");
	}

	public static String getDeleteLogCommand() {
		return command(DeleteLog, "");
	}

	public static String getResetLogCommand() {
		return command(ResetLog, "");
	}

	// keypad

	/** The short form that the keypad base also builds inline: FF 84 01, the key as P2, and 00. */
	public static String getCollectKeyedCardDataCommand() {
		// Unlike command, this writes no length field and no trailing data, so the result is five
		// bytes.
		return String.format("FF8401%02X00", KeyedData.DataKey.key);
	}

	/**
	 * PIN entry: mode (01 TDES block with the PAN's last digits, 02 master/session key, 03 TDES
	 * block with the OnGuard PAN), language, then LV texts PIN block format, key locator, PAN and
	 * MAC data, the clear-last-digit flag, the inter-digit timeout in two bytes and the bypass option.
	 */
	private static String pin(int mode, LanguageCode language, String pinBlockFormat, String keyLocator, String pan, String macData,
			Boolean clearOnlyLastDigitEntered, int interDigitTimeout, PinByPassOption pinByPassOption) {
		// Each text is converted to character codes before lv counts it, so a PAN of 1234 gives
		// 000431323334 and a null PAN gives 0000.
		return command(KeyPadControl, oneByte(mode) + language.getISO689CodeInHex() + lv(text(pinBlockFormat)) + lv(text(keyLocator))
				+ lv(text(pan)) + lv(text(macData)) + flag(clearOnlyLastDigitEntered) + twoBytes(interDigitTimeout) + oneByte(pinByPassOption.getValue()));
	}

	public static String getPromptPinTDESBlockWithEncryptedPAN(LanguageCode language, String pinBlockFormat, String keyLocator, String cardLast4Digits,
			String macData, Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, PinByPassOption pinByPassOption) {
		// The Integer timeout is unboxed when passed to pin, so it must be non-null.
		return pin(1, language, pinBlockFormat, keyLocator, cardLast4Digits, macData, clearOnlyLastDigitEntered, interDigitTimeout, pinByPassOption);
	}

	public static String getPromptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language, String pinBlockFormat, String keyLocator,
			String cardLast4Digits, Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout) {
		// This mode sends no MAC data and no bypass choice: the MAC field goes out as 0000, and
		// the bypass byte is the default option's value.
		return pin(2, language, pinBlockFormat, keyLocator, cardLast4Digits, null, clearOnlyLastDigitEntered, interDigitTimeout,
				PinByPassOption.PinByPassOptionDefault);
	}

	public static String getPromptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode language, String pinBlockFormat, String keyLocator, String macData,
			Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, PinByPassOption pinByPassOption, String onGuardEncryptedPan) {
		// The OnGuard encrypted PAN takes the PAN field's place, as text with its own length.
		return pin(3, language, pinBlockFormat, keyLocator, onGuardEncryptedPan, macData, clearOnlyLastDigitEntered, interDigitTimeout, pinByPassOption);
	}

	/** Zip code or tip amount entry: the timeout in seconds in two bytes. */
	public static String getKeypadCollectCommand(Command command, int timeoutSeconds) {
		// Only the header changes between the collect prompts; the data is always the two-byte
		// timeout.
		return command(command, twoBytes(timeoutSeconds));
	}

	/** The timeout in seconds in two bytes. */
	public static String getCaptureKeyPressCommandWithTimeout(int timeoutSeconds) {
		return command(CaptureKeyPress, twoBytes(timeoutSeconds));
	}

	// display

	public static String getEnableBacklightCommand(boolean enable) {
		return command(EnableBacklight, flag(enable));
	}

	public static String getClearDisplayCommand() {
		return command(ClearDisplay, "");
	}

	public static String getReturnToHomeScreenCommand() {
		return command(ReturnToHomeScreen, "");
	}

	/** 00 (as given) or 01 (through the code table), row, column, charset, the text. */
	private static String write(int codeTable, int row, int column, DisplayTextCharset charset, String text) {
		// Row, column and charset are one byte each, so row 1, column 0 gives 0100 before the
		// charset byte; the text has no length and runs to the end of the data.
		return command(DisplayText, oneByte(codeTable) + oneByte(row) + oneByte(column) + oneByte(charset.getValue()) + text(text));
	}

	public static String getWriteTextCommand(int row, int column, DisplayTextCharset charset, String text) {
		return write(0, row, column, charset, text);
	}

	public static String getWriteTextUsingCodeTableCommand(int row, int column, DisplayTextCharset charset, String text) {
		return write(1, row, column, charset, text);
	}

	/** Charset, LV title, the number of items and each item LV. */
	public static String getCustomMenuSelectionCommand(String title, List<String> items, DisplayTextCharset charset) {
		// The item count is one byte, so 256 items would be announced as 00; each item carries its
		// own length, so items may differ in size.
		StringBuilder data = new StringBuilder(oneByte(charset.getValue()) + lv(text(title)) + oneByte(items.size()));
		for (String item : items)
			data.append(lv(text(item)));
		return command(CustomMenuSelection, data.toString());
	}

	public static String getChangeBackgroundImageCommand(String fileName) {
		// The file name is sent as character codes with no length or terminator.
		return command(ChangeBackgroundImage, text(fileName));
	}

	public static String getChangeBackgroundColorCommand(int red, int green, int blue) {
		// Each channel is masked to a byte, so red 255, green 128, blue 0 gives FF8000.
		return command(ChangeBackgroundColor, oneByte(red) + oneByte(green) + oneByte(blue));
	}

	public static String getSetBacklightControlCommand(boolean enableOnStartup, byte brightnessLevel) {
		return command(SetBacklightControl, flag(enableOnStartup) + oneByte(brightnessLevel));
	}

	/** Screen, then the language when given. */
	public static String displayPredefinedScreensCommand(ScreenIndex screenIndex, LanguageCode languageCode) {
		// Without a language only the screen byte is sent, a one-byte data field.
		return command(DisplayPredefinedScreens, oneByte(screenIndex.getValue()) + (languageCode == null ? "" : languageCode.getISO689CodeInHex()));
	}

	// value added services

	public static String getVASVersionCommand() {
		return command(GetVasVersion, "");
	}

	public static String getVASMerchantsCountCommand() {
		return command(GetVasMerchantCount, "");
	}

	public static String getClearVASMerchantsCommand() {
		return command(ClearVasMerchants, "");
	}

	public static String getVASErrorMessageCommand() {
		return command(GetVasErrorMessage, "");
	}

	public static String getVASExchangedMessageLogCommand() {
		return command(GetVasExchangedMessageLog, "");
	}

	public static String getEnableVasModeCommand(VasMode mode) {
		return command(EnableVasMode, oneByte(mode.getValue()));
	}

	public static String getEnableVasPlseStateCommand(boolean enable) {
		return command(EnableVasPlseState, flag(enable));
	}

	public static String getVasDataForMerchantCommand(int merchantIndex) {
		return command(GetVasDataForMerchant, oneByte(merchantIndex));
	}

	/** Mode, then the merchant identifier text. */
	public static String getEnableVasModeForMerchantCommand(VasMode mode, String merchantIdentifier) {
		// The identifier has no length of its own, so it runs to the end of the data.
		return command(EnableVasModeForMerchant, oneByte(mode.getValue()) + text(merchantIdentifier));
	}

	/** Mode, then LV texts merchant identifier, URL and category filter. */
	public static String getAddVasMerchantCommand(VasMode mode, String merchantIdentifier, String merchantUrl, String categoryFilter) {
		// Null fields still take 0000, so the later fields stay where the reader expects them.
		return command(AddVasMerchant, oneByte(mode.getValue()) + lv(text(merchantIdentifier)) + lv(text(merchantUrl)) + lv(text(categoryFilter)));
	}

	/** Timeout in seconds in two bytes; then which events end it: bit 0 swipe, bit 1 insertion, bit 2 key press. */
	public static String getStartVasCommand(int timeoutSeconds, boolean swipeInterrupts, boolean insertionInterrupts, boolean keyPressInterrupts) {
		// A 60-second timeout that ends on swipe or key press gives 003C05.
		return command(StartVas, twoBytes(timeoutSeconds) + oneByte((swipeInterrupts ? 1 : 0) | (insertionInterrupts ? 2 : 0) | (keyPressInterrupts ? 4 : 0)));
	}

	// keys and security

	public static String getRetrieveKSNCommand(int keyIndex) {
		return command(RetrieveKSN, oneByte(keyIndex));
	}

	/**
	 * Key length, key usage (00 when none), the key loading area LV text, then LV hex the key,
	 * the master key, its TDES verification data and the key's verification data.
	 */
	private static String sessionKey(int keyLength, int keyUsage, String keyData, String keyLoadingArea, String mKeyData,
			String mKeyTDESVerificationData, String keyDataVerification) {
		// The key fields go to lv as given and must already be hex, while the loading area is
		// converted as text; both public overloads use this layout.
		return command(LoadSessionKey, oneByte(keyLength) + oneByte(keyUsage) + lv(text(keyLoadingArea)) + lv(keyData) + lv(mKeyData)
				+ lv(mKeyTDESVerificationData) + lv(keyDataVerification));
	}

	public static String getLoadSessionKeyCommand(int keyLength, String keyData, String keyLoadingArea, String mKeyData,
			String mKeyTDESVerificationData, String keyDataVerification) {
		// This overload sends the master key's TDES verification data, with usage byte 00.
		return sessionKey(keyLength, 0, keyData, keyLoadingArea, mKeyData, mKeyTDESVerificationData, keyDataVerification);
	}

	public static String getLoadSessionKeyCommand(int keyLength, KeyUsage keyUsage, String keyData, String keyLoadingArea, String mKeyData,
			String keyDataVerification) {
		// This overload sends no TDES verification data, which lv writes as 0000.
		return sessionKey(keyLength, keyUsage.getValue(), keyData, keyLoadingArea, mKeyData, null, keyDataVerification);
	}

	public static String getSelectE2ECommand(int keyIndex) {
		return command(SelectE2EKey, oneByte(keyIndex));
	}

	public static String getReadKeyMappingInfoCommand() {
		return command(ReadKeyMappingInfo, "");
	}

	public static String getReadCertificateFilesVersionCommand() {
		return command(ReadCertificateFilesVersion, "");
	}

	public static String getEnableRkiModeCommand() {
		return command(EnableRkiMode, "");
	}

	public static String getGetRKIErrorCodeCommand() {
		return command(GetRKIErrorCode, "");
	}

	public static String getE2EECustomConfigCommand() {
		return command(GetE2EEConfig, "");
	}

	/**
	 * Mode, tag length list, KSN length flag, then end PAN encryption, encryption, padding, MSR
	 * and EMV format; each setting as its number (its position in its enum).
	 */
	public static String getSetE2EECustomConfigCommand(E2EEMode mode, int encTagLengthList, boolean encKSNLength, EndPanEncryptionType encPANDigits,
			EncryptionType encType, PaddingType padding, MSRFormat msrFormat, EMVFormat emvFormat) {
		// Ordinals are sent, so reordering or inserting constants in these enums changes the bytes
		// the reader gets; the tag length list is masked to one byte.
		return command(SetE2EECustomConfig, oneByte(mode.ordinal()) + oneByte(encTagLengthList) + flag(encKSNLength) + oneByte(encPANDigits.ordinal())
				+ oneByte(encType.ordinal()) + oneByte(padding.ordinal()) + oneByte(msrFormat.ordinal()) + oneByte(emvFormat.ordinal()));
	}

	public static String resetE2EECustomConfigCommand() {
		return command(ResetE2EECustomConfig, "");
	}

	public static String getE2EEObfuscationLevelCommand(int level) {
		return command(E2EEObfuscationLevel, oneByte(level));
	}

	public static String getDestroyDeviceConfigCommand() {
		return command(DestroyDeviceConfig, "");
	}

	public static String getDeleteRsaOaepPublicKeyCommand(String keyName) {
		// The key name has no length field, so the data is exactly its character codes.
		return command(DeleteRsaOaepPublicKey, text(keyName));
	}

	public static String getSelectRsaOaepPublicKeyCommand(String keyName) {
		return command(SelectRsaOaepPublicKey, text(keyName));
	}

	/** LV texts key name, key file and signature. */
	public static String getUpdateRsaOaepPublicKeyDynamicallyCommand(String keyName, String keyFile, String signature) {
		return command(UpdateRsaOaepPublicKeyDynamically, lv(text(keyName)) + lv(text(keyFile)) + lv(text(signature)));
	}

	public static String getComputeMacCommand(MacAlgorithm algorithm, String keyLocator, String macData) {
		// This form sends no encrypted PAN: flag 00, then offset 0000 and length 0000, ahead of
		// the MAC data.
		return getComputeMacCommand(algorithm, keyLocator, false, 0, 0, macData);
	}

	/**
	 * Algorithm, LV key locator text, the encrypted PAN flag, its offset and length in two bytes
	 * each, then the MAC data (hex).
	 */
	public static String getComputeMacCommand(MacAlgorithm algorithm, String keyLocator, boolean isEncryptedPANIncludedInMacData,
			int encryptedPANOffset, int encryptedPANLength, String macData) {
		// The MAC data goes last as given, so it must be hex and has no length of its own; the
		// offset and length are sent as given and not checked against it.
		return command(ComputeMacMasterSession, oneByte(algorithm.getValue()) + lv(text(keyLocator)) + flag(isEncryptedPANIncludedInMacData)
				+ twoBytes(encryptedPANOffset) + twoBytes(encryptedPANLength) + macData);
	}

	/** Algorithm, LV key locator text, LV MAC (hex), then the MAC input data (hex). */
	public static String getVerifyMacCommand(MacAlgorithm algorithm, String keyLocator, String mac, String macInputData) {
		// The MAC has a length and the input data runs to the end, which lets the reader split the
		// two; both must already be hex.
		return command(VerifyMacMasterSession, oneByte(algorithm.getValue()) + lv(text(keyLocator)) + lv(mac) + macInputData);
	}
}
