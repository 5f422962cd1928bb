/*
 * Turns the data of the reader's answers into maps keyed by Parameter, or into plain Boolean and
 * Integer values, and keeps no state between calls. Most answers go through tlv, which walks the
 * tag-length-value elements, keeps each one whose tag matches a Parameter, and collects every
 * template 61 as an ApplicationIdentifier. parseEMVCommandResponse first reads two leading index
 * bytes, then picks the DOL that tlv filters by from the card type and the command. Fixed-width,
 * prefixed and single-value answers are read directly, with text and map as the shared helpers.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the data of the reader's answers (the status word already removed). Layouts:
 * <ul>
 * <li>TLV answers (swipe, encrypted data status, keyed card data, capabilities, power and wait
 * commands, RSA-OAEP keys): tag-length-value elements with the Parameters' tags; each value as
 * hex text, the TEXT elements as text. A template 61 is one application (4F, 87, 50), gathered
 * under ListOfApplicationIdentifiers.</li>
 * <li>EMV transaction answers: the response type and the card type (their positions in
 * ResponseType and CardType), then TLV elements: those of the answer's DOL, the selected
 * application's 4F, 50 and 87, and the reader's own DFxx elements. With no DOL, every element.</li>
 * <li>Version: fixed text slots (VERSION_SLOTS). Logs: a byte 01 when more remains, then text.
 * PIN: the KSN (10 bytes, TDES block only) then the PIN block. VAS data: the VAS response code
 * byte, then text. Certificate files: NAME_VERSION texts separated by ';'. Status answers
 * (insertion, RF field, MAC verified): one byte 01/00. Menu selection and RKI error code: a
 * number. MAC and APDU response: bytes. The other version and VAS texts: text.</li>
 * </ul>
 */
public final class LandiResponseParser {
	private LandiResponseParser() {}

	/** Data elements whose value is text; every other element's value is hex. */
	static final Set<Parameter> TEXT = EnumSet.of(Parameter.ApplicationLabel, Parameter.CardholderName,
			Parameter.Track1Data, Parameter.Track2Data, Parameter.Track3Data);

	/**
	 * Widths of the version answer's slots: hardware type, boot file, control file, two user
	 * files, two parameter files, key version, PED version, font file, EMV kernel, serial number,
	 * Bluetooth address (223 bytes).
	 */
	private static final int[] VERSION_SLOTS = {16, 24, 24, 24, 24, 24, 24, 6, 6, 6, 12, 16, 17};

	/**
	 * Decodes as ISO-8859-1, so each byte becomes exactly one character and none is dropped or
	 * merged. A null array, or a start at or past the end, gives "", so text(data, 1) on a
	 * one-byte answer is empty rather than an error.
	 */
	private static String text(byte[] data, int from) {
		return data == null || from >= data.length ? "" : new String(data, from, data.length - from, StandardCharsets.ISO_8859_1);
	}

	private static EnumMap<Parameter, Object> map(Parameter parameter, Object value) {
		EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
		map.put(parameter, value);
		return map;
	}

	/** The TLV elements from offset on; with a DOL only its elements, the application's and DFxx. */
	private static EnumMap<Parameter, Object> tlv(byte[] data, int offset, List<Parameter> dol) {
		EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
		List<ApplicationIdentifier> aids = new ArrayList<>();
		int i = offset;
		// Elements are read one after another until the data ends; null data gives an empty map.
		while (data != null && i < data.length) {
			int start = i;
			// A first tag byte whose low five bits are all set means more tag bytes follow, and
			// each following byte with its top bit set is followed by another, so the bytes DF 81
			// 04 form one three-byte tag.
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0);
			}
			String tag = ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, start, i));
			// A length byte above 0x80 gives, in its low seven bits, how many following bytes hold
			// the length, big-endian: 81 C8 means 200 and 82 01 2C means 300; any other byte is
			// the length itself.
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				for (length = 0; count-- > 0; )
					length = (length << 8) | (data[i++] & 0xFF);
			}
			byte[] value = Arrays.copyOfRange(data, i, i + length);
			i += length;
			// A template 61 is parsed on its own with no DOL; its 4F, 87 and 50 become the
			// identifier, priority indicator and label of one ApplicationIdentifier, null where
			// absent, and its inner elements do not enter this map.
			if ("61".equals(tag)) {
				EnumMap<Parameter, Object> app = tlv(value, 0, null);
				aids.add(new ApplicationIdentifier((String) app.get(Parameter.ApplicationIdentifier),
						(String) app.get(Parameter.ApplicationPriorityIndicator), (String) app.get(Parameter.ApplicationLabel)));
			}
			// Every Parameter whose tag matches receives the value. With a DOL, only its
			// Parameters, the 4F, 50 and 87 elements and tags starting with DF pass. A tag seen
			// twice keeps the later value.
			for (Parameter parameter : Parameter.values()) {
				if (tag.equals(parameter.getTag()) && (dol == null || dol.contains(parameter) || tag.startsWith("DF")
						|| tag.equals("4F") || tag.equals("50") || tag.equals("87"))) {
					map.put(parameter, TEXT.contains(parameter) ? text(value, 0) : ByteUtils.byteArray2HexString(value));
				}
			}
		}
		// The list is added only when at least one template 61 was found, so its absence means
		// there were none.
		if (!aids.isEmpty())
			map.put(Parameter.ListOfApplicationIdentifiers, aids);
		return map;
	}

	/**
	 * The DOL of the answer: contactless cards the contactless ones (online after continue),
	 * swiped cards the amount DOL, continue and resume the online DOL, the others the response DOL.
	 */
	public static EnumMap<Parameter, Object> parseEMVCommandResponse(Command command, List<Parameter> amountDOL, List<Parameter> responseDOL,
			List<Parameter> onlineDOL, List<Parameter> contactlessResponseDOL, List<Parameter> contactlessOnlineDOL, byte[] message) {
		// The first two bytes are ordinals into ResponseType.values() and CardType.values(), so a
		// byte 2 picks the third constant; the message needs at least these two bytes.
		ResponseType responseType = ResponseType.values()[message[0]];
		CardType cardType = CardType.values()[message[1]];
		boolean continued = command == Command.EMVContinueTransaction || command == Command.EMVResumeTransaction;
		List<Parameter> dol;
		// The card type is tested before the command, so swiped cards keep the amount DOL even on
		// continue or resume.
		if (cardType == CardType.ContactlessEMV || cardType == CardType.ContactlessMagneticStripe)
			dol = continued ? contactlessOnlineDOL : contactlessResponseDOL;
		else if (cardType == CardType.MagneticStripe)
			dol = amountDOL;
		else
			dol = continued ? onlineDOL : responseDOL;
		// TLV reading starts after the two index bytes; the two enum entries are put afterwards,
		// so they replace any TLV element mapped to the same Parameters.
		EnumMap<Parameter, Object> map = tlv(message, 2, dol);
		map.put(Parameter.ResponseType, responseType);
		map.put(Parameter.CardType, cardType);
		return map;
	}

	public static EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] message) {
		return tlv(message, 0, null);
	}

	public static EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] message) {
		return tlv(message, 0, null);
	}

	public static EnumMap<Parameter, Object> parseKeyedCardDataReturned(byte[] message) {
		return tlv(message, 0, null);
	}

	/**
	 * type is not read; every device's capabilities go through the same no-DOL TLV walk as the
	 * answers around it.
	 */
	public static EnumMap<Parameter, Object> parseReaderCapabilities(DeviceType type, byte[] message) {
		return tlv(message, 0, null);
	}

	public static EnumMap<Parameter, Object> parseLoadRsaOaepCertificateResponse(byte[] message) {
		return tlv(message, 0, null);
	}

	public static EnumMap<Parameter, Object> parseSelectAndDeletePublicKeyResponse(byte[] message) {
		return tlv(message, 0, null);
	}

	public static EnumMap<Parameter, Object> parseUpdateRsaOaepPublicKeyResponse(byte[] message) {
		return tlv(message, 0, null);
	}

	public static EnumMap<Parameter, Object> parseReaderVersion(byte[] message, DeviceType type) {
		String[] slots = new String[VERSION_SLOTS.length];
		// Each slot starts where the previous ones end, so slot 3, the first user file, begins at
		// 16 + 24 + 24 = 64. A slot that is blank after trimming becomes null. type is not read.
		for (int i = 0, offset = 0; i < slots.length; offset += VERSION_SLOTS[i++]) {
			String slot = ByteUtils.byteArray2StringFromIndexWithLength(message, offset, VERSION_SLOTS[i]).trim();
			slots[i] = slot.isEmpty() ? null : slot;
		}
		List<String> userFiles = new ArrayList<>();
		List<String> parameterFiles = new ArrayList<>();
		// Slots 3 and 4 feed the user-file list and slots 5 and 6 the parameter-file list. Blank
		// slots are skipped, so either list can be empty.
		for (int i = 3; i < 7; i++) {
			if (slots[i] != null)
				(i < 5 ? userFiles : parameterFiles).add(slots[i]);
		}
		return map(Parameter.ReaderVersionInfo, new ReaderVersionInfo.Builder(slots[0] == null ? "" : slots[0])
				.bootFileVersion(slots[1]).controlFileVersion(slots[2]).userFileVersions(userFiles)
				.parameterFileVersions(parameterFiles).keyVersion(slots[7]).pedVersion(slots[8]).fontFileVersion(slots[9])
				.emvKernelVersion(slots[10]).productSerialNumber(slots[11]).bluetoothMacAddress(slots[12]).build());
	}

	public static Map<String, Object> parseDeviceLogsResponse(byte[] message) {
		Map<String, Object> map = new HashMap<>();
		// Byte 0 is only the more-logs flag, so the text starts at byte 1; a null or empty message
		// gives "" and false.
		map.put("logKey", text(message, 1));
		map.put("logRemainingIndicatorKey", message != null && message.length > 0 && message[0] == 1);
		return map;
	}

	public static EnumMap<Parameter, Object> parseTDESBlockPINKeypadControlResponse(String hex) {
		// The first 20 hex characters are the 10-byte KSN and the rest is the PIN block, so the
		// string needs at least 20 characters.
		EnumMap<Parameter, Object> map = map(Parameter.KSN, hex.substring(0, 20));
		map.put(Parameter.PINBlock, hex.substring(20));
		return map;
	}

	public static EnumMap<Parameter, Object> parseMasterSessionPINKeypadControlResponse(String hex) {
		return map(Parameter.PINBlock, hex);
	}

	public static EnumMap<Parameter, Object> parseComputeMacResponse(String hex) {
		return map(Parameter.MAC, hex);
	}

	public static Boolean parseVerifyMacResponse(byte[] message) {
		// True only when the first byte is exactly 01; an empty message or any other first byte
		// gives false.
		return message.length > 0 && message[0] == 1;
	}

	public static Boolean parseCardInsertionStatusResponse(byte[] message) {
		return message.length > 0 && message[0] == 1;
	}

	public static Boolean parseCardPresenceInRFFieldStatusResponse(byte[] message) {
		return message.length > 0 && message[0] == 1;
	}

	public static Integer parseCustomMenuSelectionResponse(byte[] message) {
		return HexUtils.byteArrayToInt(message);
	}

	public static EnumMap<Parameter, Object> parseGetRKIErrorCodeResponse(byte[] message) {
		return map(Parameter.RKIErrorCode, HexUtils.byteArrayToInt(message));
	}

	public static EnumMap<Parameter, Object> parseAPDUExchangeCommandResponse(byte[] message) {
		return map(Parameter.APDUResponse, ByteUtils.byteArray2HexString(message));
	}

	public static EnumMap<Parameter, Object> parseKeyPressedCaptured(byte[] message) {
		return map(Parameter.KeyPressed, text(message, 0));
	}

	public static EnumMap<Parameter, Object> parseFirmwareVersion(byte[] message) {
		return map(Parameter.FirmwareVersion, text(message, 0));
	}

	public static EnumMap<Parameter, Object> parseReadModuleVersionResponse(byte[] message) {
		return map(Parameter.ModuleVersion, text(message, 0));
	}

	public static EnumMap<Parameter, Object> parseDeviceStatistics(byte[] message) {
		return map(Parameter.DeviceStatistics, text(message, 0));
	}

	public static EnumMap<Parameter, Object> parseVASDataForParameter(byte[] message, Parameter parameter) {
		return map(parameter, text(message, 0));
	}

	public static EnumMap<Parameter, Object> parseVasData(byte[] message) {
		// Byte 0 goes to VasResponseCode.getEnum and the text starts at byte 1, so a one-byte
		// message gives an empty VasData; the message must not be empty.
		EnumMap<Parameter, Object> map = map(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(message[0]));
		map.put(Parameter.VasData, text(message, 1));
		return map;
	}

	public static EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] message) {
		return map(Parameter.KeyMappingInfo, new KeyMappingInfo(message));
	}

	public static EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] message) {
		List<FileVersionInfo> files = new ArrayList<>();
		// Splitting drops trailing empty pieces, so a closing ';' adds nothing. Pieces for which
		// FileVersionInfo.newInstance returns null are left out.
		for (String file : text(message, 0).split(";")) {
			FileVersionInfo info = FileVersionInfo.newInstance(file);
			if (info != null)
				files.add(info);
		}
		return map(Parameter.CertificateFilesVersion, files);
	}
}
