/*
 * Names every key that a request or response map can hold. Constants for data elements also carry
 * the tag under which the element travels. getEnumFromString resolves either a name or a tag back
 * to its constant, so parsers and DOL entries can use whichever form the reader or profile gives.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the request and response maps. A data element the reader sends or takes as
 * tag-length-value data carries its tag as hex text (EMV tags, and DF4x for the reader's own
 * elements); the others have none.
 */
public enum Parameter {
	Command,
	ResponseCode,
	ResponseType,
	ErrorCode,
	ErrorDetails,
	CardType,
	RawResponse,
	RawResponseWithResponseCode,
	LastErrorCode,
	ReaderVersionInfo,
	ReaderVersionInfoExt,
	BatteryLevel,
	IsDeviceCharging,
	CardInsertionStatus,
	IsCardPresentInRFField,
	CustomMenuSelectionResponse,
	DeviceLogs,
	E2EEConfig,
	FirmwareChecksum,
	ListOfApplicationIdentifiers,
	PackedEncryptedTrack,
	TipAmount,
	ZipCode,
	VasVersion,
	LastVasErrorMessage,
	VasExchangedMessageLog,
	VasMerchantCount,
	VasResponseCodeInfo,
	VasShouldProceedWithPayment,
	VerifyMacResult,
	APDUResponse,
	CertificateFilesVersion,
	DeviceStatistics,
	FirmwareVersion,
	KeyMappingInfo,
	KeyPressed,
	MAC,
	ModuleVersion,
	PINBlock,
	RKIErrorCode,
	VasData,

	// EMV data elements
	AmountAuthorizedNumeric("9F02"),
	AmountOtherNumeric("9F03"),
	TransactionCurrencyCode("5F2A"),
	TransactionCurrencyExponent("5F36"),
	TransactionType("9C"),
	TransactionDate("9A"),
	TransactionTime("9F21"),
	TerminalCountryCode("9F1A"),
	TerminalType("9F35"),
	TerminalCapabilities("9F33"),
	AdditionalTerminalCapabilities("9F40"),
	InterfaceDeviceSerialNumber("9F1E"),
	UnpredictableNumber("9F37"),
	ApplicationIdentifier("4F"),
	ApplicationLabel("50"),
	ApplicationPriorityIndicator("87"),
	DedicatedFileName("84"),
	PAN("5A"),
	PANSequenceNumber("5F34"),
	Track2EquivalentData("57"),
	CardholderName("5F20"),
	ApplicationExpirationDate("5F24"),
	ApplicationInterchangeProfile("82"),
	ApplicationTransactionCounter("9F36"),
	ApplicationCryptogram("9F26"),
	CryptogramInformationData("9F27"),
	IssuerApplicationData("9F10"),
	TerminalVerificationResults("95"),
	TransactionStatusInformation("9B"),
	CardholderVerificationMethodResults("9F34"),
	AuthorizationResponseCode("8A"),
	IssuerAuthenticationData("91"),
	IssuerScriptTemplate1("71"),
	IssuerScriptTemplate2("72"),

	// the reader's own data elements
	KSN("DF41"),
	EncryptedTrack("DF42"),
	AESKSN("DF43"),
	RSAEncryptedDataOAEP("DF44"),
	RSAEncryptedDataWM("DF45"),
	RoamAESEncryptedEMVdata("DF46"),
	SwipedDataWKPAN("DF47"),
	VirtualTrackData("DF48"),
	Track1Data("DF49"),
	Track2Data("DF4A"),
	Track3Data("DF4B"),
	ATR("DF4C");

	private final String tag;

	Parameter() {
		// Chains to the tagged constructor with null. That null is what getTag returns for keys
		// that are not data elements, and it makes the tag check in getEnumFromString fail for
		// them.
		this(null);
	}

	Parameter(String tag) {
		this.tag = tag;
	}

	/**
	 * The tag as upper-case hex text, or null for a parameter that is no data element.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * The parameter with this name or tag, case ignored. Throws IllegalArgumentException for any
	 * other text, so a bad DOL entry fails the profile that holds it.
	 */
	public static Parameter getEnumFromString(String text) {
		// Checks each constant's name first, then its tag, in declaration order: "pan" and "5a"
		// both give PAN, and "9F02" gives AmountAuthorizedNumeric. Null text throws
		// NullPointerException at the tag check, since equalsIgnoreCase is called on text.
		for (Parameter parameter : values()) {
			if (parameter.name().equalsIgnoreCase(text) || text.equalsIgnoreCase(parameter.tag)) {
				return parameter;
			}
		}
		throw new IllegalArgumentException("No parameter named " + text);
	}
}
