// Stands in for the Landi reader's firmware commands (those LandiCommandHelper builds): its settings, keys, logs, provisioning, VAS and the card a test presents.
package standin;

import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The reader's answers to the Landi commands, on every StandInReader (reader.landi). A request is
 * CLA INS P1 P2, a two-byte length, the data and 00; an answer is its data and a status word (9000,
 * 63F2 suspended, or an error). Layouts as LandiCommandHelper and LandiResponseParser describe.
 * <p>
 * Test API: the public fields are the reader's state; a test sets what the reader tells (version,
 * capabilities, battery, firmware, keys...) and reads what it was sent (AIDs, public keys, DOLs,
 * settings by command, keys, logs, JSON, VAS merchants, display). The cardholder: insertCard(card)
 * and removeCard() (the chip slot), tap(card) (the RF field; a contactless read takes the card
 * away), swipe(card) (kept until a command reads it), pressKeys(entry) (keys an entry, then Enter)
 * and pressCancel(). A command that waits for one of these (transaction start, swipe, keypad,
 * menu, insertion, removal, VAS) waits in StandInReader.await until it comes, until the phone
 * cancels (6FF1) or until its timeout (6FF0); its progress messages (C0xx) go out through
 * StandInReader.progress. The commands and the cardholder share the StandInReader's lock.
 */
public class LandiCommands {
	/** A card or phone the test presents. */
	public static class Card {
		/** Its applications: AID, priority indicator (hex), label. */
		public final List<ApplicationIdentifier> applications = new ArrayList<>();
		/** Its data elements (PAN, tracks...): hex, but the label, cardholder name and tracks as text. */
		public final Map<Parameter, String> data = new EnumMap<>(Parameter.class);
		public String atr = "3B6800000073C84013009000";
		/** What an APDU exchange reads, page by page (hex). */
		public final List<String> pages = new ArrayList<>();
		/** VAS passes of a phone: merchant identifier to pass data. */
		public final Map<String, String> passes = new HashMap<>();
	}

	private static final Set<Parameter> TEXT = EnumSet.of(Parameter.ApplicationLabel, Parameter.CardholderName,
			Parameter.Track1Data, Parameter.Track2Data, Parameter.Track3Data);
	private static final int TIMEOUT = 0x6FF0;
	private static final String[] DOL_NAMES = {"Amount", "Online", "Response", "MagStripe", "ContactlessOnline", "ContactlessResponse"};

	public String hardwareType = "RP450c", bootFileVersion = "BOOT_1.0.0", controlFileVersion = "CTRL_1.0.0", keyVersion = "01",
			pedVersion = "1.0", fontFileVersion = "1.0", emvKernelVersion = "4.3i", serialNumber = "00000001";
	public final List<String> userFileVersions = new ArrayList<>(List.of("USER_EMV_1.0.0"));
	public final List<String> parameterFileVersions = new ArrayList<>(List.of("PARAM_1.0.0"));
	/** Extended version: contact and contactless application, L1 hardware name and version, L1 and L2 software name and version, device type. */
	public final String[] versionExt = {"EMV_CONTACT_1.0", "EMV_CTLS_1.0", "L1_HW", "1.0", "L1_SW", "1.0", "L2_SW", "1.0", "RP450c"};
	/** Kernels of the extended version: name and version (at most 15). */
	public final List<String[]> kernels = new ArrayList<>(List.of(new String[] {"EMV_CONTACT", "4.3i"}, new String[] {"PAYPASS", "3.1"}));
	public String terminalCapabilities = "E0F8C8", additionalTerminalCapabilities = "6000F0A001", terminalType = "22", terminalCountryCode = "0840";
	public int batteryLevel = 80;
	public boolean charging;
	/** Firmware version by component byte. */
	public final Map<Integer, String> firmwareVersions = new HashMap<>(Map.of(1, "APP_1.0.0"));
	public String moduleVersion = "BT_1.0", certificateFilesVersions = "CA_1.0;DEVICE_1.0", keyMappingInfo = "[KYN:DATA;KSN:FFFF9876543210E00000;CPD:00;]";
	public int rkiErrorCode;
	public boolean rkiMode;
	/** KSN by key index; a card read moves the selected key's counter on. */
	public final Map<Integer, String> ksns = new HashMap<>(Map.of(1, "FFFF9876543210E00000"));
	public int e2eKey = 1;
	/** Session keys by key loading area (hex). */
	public final Map<String, String> sessionKeys = new HashMap<>();
	/** E2EE settings as GetE2EEConfig lists them (E2EEParameter order). */
	public final int[] e2ee = {1, 0, 0, 0, 0, 0};
	/** RSA-OAEP public keys by name (the key file). */
	public final Map<String, String> rsaKeys = new HashMap<>();
	public String selectedRsaKey;
	public final List<ApplicationIdentifier> aids = new ArrayList<>(), contactlessAids = new ArrayList<>();
	public final List<PublicKey> publicKeys = new ArrayList<>();
	/** DOLs (tags) by their JSON profile name: Amount, Online, Response, MagStripe, ContactlessOnline, ContactlessResponse. */
	public final Map<String, List<String>> dols = new HashMap<>();
	public boolean contactless = true;
	/** The data (hex) of the last command of each kind that only sets something. */
	public final Map<Command, String> settings = new EnumMap<>(Command.class);
	public int beeps, resets;
	public boolean turnedOff, logging, usbLogging;
	public String display = "";
	public final StringBuilder log = new StringBuilder();
	/** Bytes of log a RetrieveLog answer carries at most. */
	public int logPart = 64;
	/** The JSON text provisioned last. */
	public String json;
	public String vasVersion = "VAS_1.0", vasErrorMessage = "";
	public final StringBuilder vasLog = new StringBuilder();
	/** VAS merchants: mode (hex), identifier, URL, category filter, the pass data read last. */
	public final List<String[]> merchants = new ArrayList<>();
	/** How long the reader waits for a card (the user interface options' timeout). */
	public long waitMillis = 30000;

	private final StandInReader reader;
	private Card inserted, inField, powered, txnCard;
	private CardType txnType;
	private final Map<String, String> txn = new LinkedHashMap<>();
	private final ArrayDeque<Card> swipes = new ArrayDeque<>();
	private final ArrayDeque<Optional<String>> keys = new ArrayDeque<>();
	private byte[] lastTrack = new byte[0];
	private boolean transactionLogsOnly;
	private int logPosition, jsonLength;
	private ByteArrayOutputStream jsonIn;

	private interface Handler {
		byte[] answer(In in) throws Exception;
	}

	/** A request's data, read field by field. */
	private static final class In {
		final byte[] data;
		int i;

		In(byte[] request) {
			int length = request.length < 6 ? 0 : (request[4] & 0xFF) << 8 | request[5] & 0xFF;
			data = Arrays.copyOfRange(request, Math.min(6, request.length), Math.min(6 + length, request.length));
		}

		int u8() {
			return data[i++] & 0xFF;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		byte[] take(int n) {
			i += n;
			return Arrays.copyOfRange(data, i - n, i);
		}

		String lvText() {
			return text(take(u16()));
		}

		byte[] rest() {
			return take(data.length - i);
		}
	}

	public LandiCommands(StandInReader reader) {
		this.reader = reader;
		// FF81: EMV configuration and transactions
		on("FF810100", in -> addAids(aids, in));
		on("FF810200", in -> addAids(aids, in));
		on("FF810300", in -> addAids(contactlessAids, in));
		on("FF810400", in -> {
			aids.clear();
			contactlessAids.clear();
			return ok("");
		});
		on("FF810500", this::addPublicKey);
		on("FF810600", in -> {
			waitMillis = in.data.length >= 2 ? in.u16() : 30000;
			return set(Command.ConfigureUserInterfaceOptions, in);
		});
		on("FF810700", in -> {
			publicKeys.clear();
			return ok("");
		});
		on("FF810800", in -> {
			String key = StandInReader.hex(in.rest());
			publicKeys.removeIf(k -> key.equals(k.getRID() + k.getCAPublicKeyIndex()));
			return ok("");
		});
		for (int i = 0; i < DOL_NAMES.length; i++) {
			String name = DOL_NAMES[i];
			on(String.format("FF81%02X00", 9 + i), in -> {
				dols.put(name, tags(in.rest()));
				return ok("");
			});
		}
		on("FF810F00", in -> {
			contactless = in.u8() == 1;
			return ok("");
		});
		store("FF811000", Command.ConfigureBeep);
		store("FF811100", Command.SetApplicationSelectionFlag);
		store("FF811200", Command.EnergySaverModeTime);
		store("FF811300", Command.ShutDownModeTime);
		store("FF811500", Command.ChangeSystemLanguage);
		store("FF811600", Command.ConfigureUserInterfaceOptions);
		on("FF811400", in -> {
			jsonLength = (int) Long.parseLong(StandInReader.hex(in.rest()), 16);
			jsonIn = new ByteArrayOutputStream();
			return status(0x63F2);
		});
		// the slices of the JSON text come without a header; other unknown requests get no answer
		reader.on("", request -> {
			synchronized (reader) {
				return jsonIn == null ? null : jsonSlice(request);
			}
		});
		store("FF812400", Command.ConfigureContactlessTransaction);
		on("FF813000", this::start);
		on("FF813100", this::select);
		on("FF813200", in -> proceed(Command.EMVContinueTransaction, in));
		on("FF813300", in -> proceed(Command.EMVResumeTransaction, in));
		on("FF813400", in -> {
			txn.clear();
			txnCard = null;
			return ok("");
		});
		on("FF813500", in -> proceed(Command.MagStripeTransaction, in));
		on("FF813600", in -> ok(tlv("DF41", ksns.get(e2eKey)) + (lastTrack.length > 0 ? tlv("DF42", StandInReader.hex(lastTrack)) : "")));
		// FF82: card
		on("FF820100", in -> {
			Card card = reader.await(waitMillis, swipes::poll);
			if (card == null)
				return status(TIMEOUT);
			read(card);
			return ok(elements(data(card), dols.get("MagStripe")));
		});
		on("FF820200", in -> ok(flag(in.u8() == 1 && inserted != null)));
		on("FF820300", in -> ok(flag(inField != null)));
		on("FF820400", in -> {
			int millis = in.u16();
			boolean icc = in.u8() == 1;
			return null == reader.await(millis, () -> (icc ? inserted : inField) != null ? Boolean.TRUE : null) ? status(TIMEOUT) : ok("");
		});
		on("FF820500", in -> {
			int millis = in.u16();
			boolean icc = in.u8() == 1;
			return null == reader.await(millis, () -> (icc ? inserted : inField) == null ? Boolean.TRUE : null) ? status(TIMEOUT) : ok("");
		});
		on("FF820600", in -> {
			powered = in.u8() == 1 ? inserted : inField;
			return powered == null ? status(0x6F00) : ok(tlv("DF4C", powered.atr));
		});
		on("FF820700", in -> {
			powered = null;
			return ok("");
		});
		on("FF820800", in -> {
			boolean withStatus = in.u8() == 1;
			in.u8();
			int page = in.u16();
			if (powered == null)
				return status(0x6F00);
			return ok(page < powered.pages.size() ? powered.pages.get(page) + (withStatus ? "9000" : "") : withStatus ? "6A82" : "");
		});
		// FF83: device
		on("FF830100", in -> ok(slots(new int[] {16, 24, 24, 24, 24, 24, 24, 6, 6, 6, 12, 16, 17}, hardwareType, bootFileVersion,
				controlFileVersion, item(userFileVersions, 0), item(userFileVersions, 1), item(parameterFileVersions, 0),
				item(parameterFileVersions, 1), keyVersion, pedVersion, fontFileVersion, emvKernelVersion, serialNumber, reader.bluetoothAddress)));
		on("FF830200", in -> {
			List<String> values = new ArrayList<>(Arrays.asList(versionExt).subList(0, 8));
			int[] widths = new int[41];
			System.arraycopy(new int[] {64, 64, 64, 10, 64, 10, 64, 10}, 0, widths, 0, 8);
			for (int k = 0; k < 15; k++) {
				values.add(k < kernels.size() ? kernels.get(k)[0] : "");
				values.add(k < kernels.size() ? kernels.get(k)[1] : "");
				widths[8 + 2 * k] = 32;
				widths[9 + 2 * k] = 10;
			}
			values.addAll(List.of(pedVersion, hardwareType, versionExt[8]));
			System.arraycopy(new int[] {10, 64, 10}, 0, widths, 38, 3);
			return ok(slots(widths, values.toArray(new String[0])));
		});
		on("FF830300", in -> ok(elements(terminal(), null)));
		on("FF830400", in -> ok(new byte[] {(byte) batteryLevel}));
		on("FF830500", in -> ok(new byte[] {(byte) (charging ? 0xFF : batteryLevel)}));
		on("FF830600", in -> {
			beeps++;
			return ok("");
		});
		on("FF830700", in -> {
			resets++;
			txn.clear();
			txnCard = powered = null;
			return ok("");
		});
		on("FF830800", in -> {
			turnedOff = true;
			return ok("");
		});
		on("FF830900", in -> ok(bytes(StandInReader.hex(MessageDigest.getInstance(in.u8() == 1 ? "SHA-1" : "SHA-256")
				.digest(firmwareVersions.toString().getBytes(StandardCharsets.ISO_8859_1))))));
		on("FF830A00", in -> {
			firmwareVersions.put(in.u8(), text(in.rest()));
			return ok("");
		});
		on("FF830B00", in -> {
			String version = firmwareVersions.get(in.u8());
			return version == null ? status(0x6A80) : ok(bytes(version));
		});
		on("FF830C00", in -> ok(bytes(moduleVersion)));
		store("FF830D00", Command.BluetoothPairing);
		on("FF830F00", in -> {
			logging = true;
			transactionLogsOnly = in.u8() == 1;
			return ok("");
		});
		on("FF831000", in -> {
			logging = false;
			return ok("");
		});
		on("FF831100", in -> {
			usbLogging = true;
			return ok("");
		});
		on("FF831200", in -> {
			usbLogging = false;
			return ok("");
		});
		on("FF831300", in -> {
			int end = Math.min(log.length(), logPosition + logPart);
			byte[] part = bytes((end < log.length() ? "\u0001" : "\u0000") + log.substring(Math.min(logPosition, end), end));
			logPosition = end < log.length() ? end : 0;
			return ok(part);
		});
		on("FF831400", in -> {
			log.setLength(0);
			logPosition = 0;
			return ok("");
		});
		on("FF831500", in -> {
			logPosition = 0;
			return ok("");
		});
		// FF84: keypad
		// keyed card data, in the short form FF 84 01 (key) 00; the entry is PAN=YYMM
		on("FF8401", in -> {
			Optional<String> entry = reader.await(waitMillis, keys::poll);
			if (entry == null || entry.isEmpty())
				return status(entry == null ? TIMEOUT : 0xFFFF);
			String[] keyed = entry.get().split("=");
			lastTrack = bytes(entry.get());
			nextKsn();
			return ok(tlv("5A", keyed[0] + (keyed[0].length() % 2 == 0 ? "" : "F")) + (keyed.length > 1 ? tlv("5F24", keyed[1]) : ""));
		});
		on("FF840200", in -> {
			int mode = in.u8();
			Optional<String> entry = reader.await(waitMillis, keys::poll);
			if (entry == null || entry.isEmpty())
				return status(entry == null ? TIMEOUT : 0xFFFF);
			if (entry.get().isEmpty())
				return ok("");
			String block = String.format("0%X%s", entry.get().length(), entry.get()) + "FFFFFFFFFFFFFFFF";
			return ok((mode == 2 ? "" : ksns.get(e2eKey)) + block.substring(0, 16));
		});
		on("FF840300", this::entry);
		on("FF840400", this::entry);
		on("FF840500", this::entry);
		// FF85: display
		store("FF850100", Command.EnableBacklight);
		on("FF850200", in -> {
			display = "";
			return ok("");
		});
		on("FF850300", in -> {
			display = "";
			return ok("");
		});
		on("FF850400", in -> {
			in.take(4);
			display = text(in.rest());
			return set(Command.DisplayText, in);
		});
		on("FF850500", in -> {
			in.u8();
			display = in.lvText();
			Optional<String> entry = reader.await(waitMillis, keys::poll);
			if (entry == null || entry.isEmpty())
				return status(entry == null ? TIMEOUT : 0xFFFF);
			return ok(new byte[] {(byte) Integer.parseInt(entry.get())});
		});
		store("FF850600", Command.ChangeBackgroundImage);
		store("FF850700", Command.ChangeBackgroundColor);
		store("FF850800", Command.SetBacklightControl);
		store("FF850900", Command.DisplayPredefinedScreens);
		// FF86: value added services
		on("FF860100", in -> ok(bytes(vasVersion)));
		on("FF860200", in -> ok(new byte[] {(byte) merchants.size()}));
		on("FF860300", in -> {
			merchants.clear();
			return ok("00");
		});
		on("FF860400", in -> ok(bytes(vasErrorMessage)));
		on("FF860500", in -> ok(bytes(vasLog.toString())));
		on("FF860600", in -> {
			set(Command.EnableVasMode, in);
			return ok("00");
		});
		store("FF860700", Command.EnableVasPlseState);
		on("FF860800", in -> {
			int index = in.u8();
			return index < merchants.size() ? ok(bytes("\u0000" + merchants.get(index)[4])) : status(0x6A80);
		});
		on("FF860900", in -> {
			String mode = String.format("%02X", in.u8()), id = text(in.rest());
			for (String[] merchant : merchants) {
				if (merchant[1].equals(id)) {
					merchant[0] = mode;
					return ok("00");
				}
			}
			return ok("02");
		});
		on("FF860A00", in -> {
			String[] merchant = {String.format("%02X", in.u8()), in.lvText(), in.lvText(), in.lvText(), ""};
			if (merchant[1].isEmpty())
				return ok("02");
			merchants.add(merchant);
			return ok("00");
		});
		on("FF860B00", in -> {
			int seconds = in.u16();
			Card phone = reader.await(seconds > 0 ? seconds * 1000L : waitMillis, () -> inField);
			if (phone == null)
				return status(TIMEOUT);
			inField = null;
			for (String[] merchant : merchants) {
				String pass = phone.passes.get(merchant[1]);
				if (pass != null) {
					merchant[4] = pass;
					vasLog.append(merchant[1]).append('\n');
					return ok(bytes("\u0000" + pass));
				}
			}
			vasErrorMessage = "No pass for the merchants";
			return ok("01");
		});
		// FF87: keys and security
		on("FF870100", in -> {
			String ksn = ksns.get(in.u8());
			return ksn == null ? status(0x6A80) : ok(ksn);
		});
		on("FF870200", in -> {
			in.take(2);
			String area = in.lvText();
			sessionKeys.put(area, StandInReader.hex(in.take(in.u16())));
			return ok("");
		});
		on("FF870300", in -> {
			int index = in.u8();
			if (!ksns.containsKey(index))
				return status(0x6A80);
			e2eKey = index;
			return ok("");
		});
		on("FF870400", in -> ok(bytes(keyMappingInfo)));
		on("FF870500", in -> ok(bytes(certificateFilesVersions)));
		on("FF870600", in -> {
			rkiMode = true;
			return ok("");
		});
		on("FF870700", in -> ok(String.format("%04X", rkiErrorCode)));
		on("FF870800", in -> {
			StringBuilder config = new StringBuilder();
			for (int value : e2ee)
				config.append(config.length() > 0 ? ";" : "").append(value);
			return ok(bytes(config.toString()));
		});
		on("FF870900", in -> {
			byte[] d = in.rest();
			int[] positions = {0, 3, 4, 5, 6, 7};
			for (int k = 0; k < e2ee.length; k++)
				e2ee[k] = d[positions[k]];
			return ok("");
		});
		on("FF870A00", in -> {
			System.arraycopy(new int[] {1, 0, 0, 0, 0, 0}, 0, e2ee, 0, e2ee.length);
			return ok("");
		});
		store("FF870B00", Command.E2EEObfuscationLevel);
		on("FF870C00", in -> {
			aids.clear();
			contactlessAids.clear();
			publicKeys.clear();
			dols.clear();
			settings.clear();
			return ok("");
		});
		on("FF870D00", in -> rsaKeys.remove(text(in.rest())) == null ? status(0x6A80) : ok(""));
		on("FF870E00", in -> {
			String name = text(in.rest());
			if (!rsaKeys.containsKey(name))
				return status(0x6A80);
			selectedRsaKey = name;
			return ok("");
		});
		on("FF870F00", in -> {
			rsaKeys.put(in.lvText(), in.lvText());
			return ok("");
		});
		on("FF871000", in -> {
			in.u8();
			in.take(in.u16() + 5);
			return ok(mac(in.rest()));
		});
		on("FF871100", in -> {
			in.u8();
			in.take(in.u16());
			byte[] mac = in.take(in.u16());
			return ok(flag(StandInReader.hex(mac).equals(mac(in.rest()))));
		});
	}

	/** Registers a command; its answer is made holding the reader's lock, and logged while logging. */
	private void on(String header, Handler handler) {
		reader.on(header, request -> {
			synchronized (reader) {
				if (logging && (!transactionLogsOnly || header.startsWith("FF813")))
					log.append(header).append('\n');
				try {
					return handler.answer(new In(request));
				} catch (Exception e) {
					return status(0x6A80);
				}
			}
		});
	}

	/** A command that only sets something: its data is kept in settings. */
	private void store(String header, Command command) {
		on(header, in -> set(command, in));
	}

	private byte[] set(Command command, In in) {
		settings.put(command, StandInReader.hex(in.data));
		return ok("");
	}

	// the cardholder

	public void insertCard(Card card) {
		act(() -> inserted = card);
	}

	public void removeCard() {
		act(() -> inserted = inField = null);
	}

	public void tap(Card card) {
		act(() -> inField = card);
	}

	public void swipe(Card card) {
		act(() -> swipes.add(card));
	}

	public void pressKeys(String entry) {
		act(() -> keys.add(Optional.of(entry)));
	}

	public void pressCancel() {
		act(() -> keys.add(Optional.empty()));
	}

	private void act(Runnable change) {
		synchronized (reader) {
			change.run();
			reader.act();
		}
	}

	// EMV

	private record Event(CardType type, Card card) {}

	private byte[] start(In in) {
		txn.clear();
		txn.putAll(terminal());
		for (String[] element : tlv(in.rest()))
			txn.put(element[0], element[1]);
		Event event = reader.await(waitMillis, () -> inserted != null ? new Event(CardType.ContactEMV, inserted)
				: contactless && inField != null ? new Event(CardType.ContactlessEMV, inField)
				: !swipes.isEmpty() ? new Event(CardType.MagneticStripe, swipes.poll()) : null);
		if (event == null)
			return status(TIMEOUT);
		txnCard = event.card();
		txnType = event.type();
		txn.putAll(data(txnCard));
		read(txnCard);
		if (txnType == CardType.MagneticStripe)
			return emv(ResponseType.CARD_SWIPE_DETECTED, Command.EMVStartTransaction);
		List<ApplicationIdentifier> candidates = new ArrayList<>();
		List<ApplicationIdentifier> terminalAids = txnType == CardType.ContactEMV ? aids : contactlessAids;
		for (ApplicationIdentifier app : txnCard.applications) {
			if (terminalAids.isEmpty() || terminalAids.stream().anyMatch(t -> app.getAID().startsWith(t.getAID())))
				candidates.add(app);
		}
		if (candidates.isEmpty())
			return status(0x6F00);
		if (txnType == CardType.ContactlessEMV) {
			inField = null;
			choose(candidates.get(0));
			return emv(ResponseType.TAPDETECTED, Command.EMVStartTransaction);
		}
		progress("C003");
		if (candidates.size() > 1) {
			progress("C001");
			StringBuilder list = new StringBuilder(String.format("%02X%02X", ResponseType.LIST_OF_AIDS.ordinal(), txnType.ordinal()));
			for (ApplicationIdentifier app : candidates)
				list.append(tlv("61", app(app)));
			return ok(list.toString());
		}
		ApplicationIdentifier app = choose(candidates.get(0));
		// an application that the cardholder must confirm (priority indicator bit 8)
		boolean confirm = app.getPriorityIndicator() != null && (Integer.parseInt(app.getPriorityIndicator(), 16) & 0x80) != 0;
		return emv(confirm ? ResponseType.LIST_OF_APPLICATION_IDENTIFIERS : ResponseType.TRANSACTION_DATA, Command.EMVStartTransaction);
	}

	private byte[] select(In in) {
		String aid = null;
		for (String[] element : tlv(in.rest()))
			aid = "4F".equals(element[0]) ? element[1] : aid;
		if (txnCard == null || txnType != CardType.ContactEMV)
			return status(0x6F00);
		for (ApplicationIdentifier app : txnCard.applications) {
			if (app.getAID().equals(aid)) {
				progress("C002");
				choose(app);
				return emv(ResponseType.TRANSACTION_DATA, Command.EMVFinalApplicationSelection);
			}
		}
		return status(0x6A80);
	}

	/** Continue (with the host's answer), resume (without) and the magnetic-stripe transaction. */
	private byte[] proceed(Command command, In in) {
		if (txnCard == null)
			return status(0x6F00);
		for (String[] element : tlv(in.rest()))
			txn.put(element[0], element[1]);
		if (command == Command.MagStripeTransaction)
			return emv(ResponseType.MAGNETIC_CARD_DATA, command);
		// the card approves (TC) when the host did (authorisation response code "00"), else declines (AAC)
		txn.put("9F27", "3030".equals(txn.get("8A")) ? "40" : "00");
		return emv(ResponseType.TRANSACTION_DATA, command);
	}

	private ApplicationIdentifier choose(ApplicationIdentifier app) {
		txn.remove("50");
		txn.remove("87");
		txn.put("4F", app.getAID());
		if (app.getApplicationLabel() != null)
			txn.put("50", StandInReader.hex(bytes(app.getApplicationLabel())));
		if (app.getPriorityIndicator() != null)
			txn.put("87", app.getPriorityIndicator());
		return app;
	}

	/** The DOL of the answer, as LandiResponseParser picks it. */
	private byte[] emv(ResponseType type, Command command) {
		boolean continued = command == Command.EMVContinueTransaction || command == Command.EMVResumeTransaction;
		String dol = txnType == CardType.ContactlessEMV ? (continued ? "ContactlessOnline" : "ContactlessResponse")
				: txnType == CardType.MagneticStripe ? "Amount" : continued ? "Online" : "Response";
		return ok(String.format("%02X%02X", type.ordinal(), txnType.ordinal()) + elements(txn, dols.get(dol)));
	}

	/** The elements of the DOL (all without one), the selected application's and the reader's own (DFxx). */
	private static String elements(Map<String, String> pool, List<String> dol) {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> element : pool.entrySet()) {
			String tag = element.getKey();
			if (dol == null || dol.contains(tag) || tag.startsWith("DF") || List.of("4F", "50", "87").contains(tag))
				data.append(tlv(tag, element.getValue()));
		}
		return data.toString();
	}

	private Map<String, String> terminal() {
		Map<String, String> terminal = new LinkedHashMap<>();
		terminal.put("9F1E", StandInReader.hex(Arrays.copyOf(bytes(serialNumber), 8)));
		terminal.put("9F33", terminalCapabilities);
		terminal.put("9F40", additionalTerminalCapabilities);
		terminal.put("9F35", terminalType);
		terminal.put("9F1A", terminalCountryCode);
		return terminal;
	}

	private static Map<String, String> data(Card card) {
		Map<String, String> data = new LinkedHashMap<>();
		for (Map.Entry<Parameter, String> element : card.data.entrySet()) {
			data.put(element.getKey().getTag(), TEXT.contains(element.getKey())
					? StandInReader.hex(bytes(element.getValue())) : element.getValue());
		}
		return data;
	}

	/** A card read: its track (track 2, else the track 2 equivalent) is what the reader encrypts, under the next KSN. */
	private void read(Card card) {
		String track2 = card.data.get(Parameter.Track2Data), equivalent = card.data.get(Parameter.Track2EquivalentData);
		lastTrack = track2 != null ? bytes(track2) : equivalent != null ? HexUtils.convertHexToByteArray(equivalent) : new byte[0];
		nextKsn();
	}

	private void nextKsn() {
		ksns.put(e2eKey, String.format("%020X", new BigInteger(ksns.get(e2eKey), 16).add(BigInteger.ONE)));
	}

	private static String app(ApplicationIdentifier app) {
		return tlv("4F", app.getAID()) + (app.getPriorityIndicator() == null ? "" : tlv("87", app.getPriorityIndicator()))
				+ (app.getApplicationLabel() == null ? "" : tlv("50", StandInReader.hex(bytes(app.getApplicationLabel()))));
	}

	private byte[] addAids(List<ApplicationIdentifier> list, In in) {
		for (String[] template : tlv(in.rest())) {
			Map<String, String> fields = new HashMap<>();
			for (String[] element : tlv(HexUtils.convertHexToByteArray(template[1])))
				fields.put(element[0], element[1]);
			String label = fields.get("50");
			ApplicationIdentifier aid = new ApplicationIdentifier(fields.get("4F"), fields.get("87"),
					label == null ? null : text(HexUtils.convertHexToByteArray(label)));
			list.removeIf(a -> a.getAID().equals(aid.getAID()));
			list.add(aid);
		}
		return ok("");
	}

	/** RID (5), index (1), key length (1), key, exponent (FF for 010001), checksum (20). */
	private byte[] addPublicKey(In in) {
		String rid = StandInReader.hex(in.take(5)), index = StandInReader.hex(in.take(1));
		String key = StandInReader.hex(in.take(in.u8()));
		String exponent = StandInReader.hex(in.take(in.data.length - in.i - 20)), checksum = StandInReader.hex(in.rest());
		publicKeys.removeIf(k -> (rid + index).equals(k.getRID() + k.getCAPublicKeyIndex()));
		publicKeys.add(new PublicKey(rid, index, key, "FF".equals(exponent) ? "010001" : exponent, checksum));
		return ok("");
	}

	/** Zip code, tip and key press: waits the timeout (seconds, 0 for the reader's own) for an entry. */
	private byte[] entry(In in) {
		int seconds = in.u16();
		Optional<String> entry = reader.await(seconds > 0 ? seconds * 1000L : waitMillis, keys::poll);
		if (entry == null || entry.isEmpty())
			return status(entry == null ? TIMEOUT : 0xFFFF);
		return ok(bytes(entry.get()));
	}

	private byte[] jsonSlice(byte[] slice) {
		jsonIn.write(slice, 0, slice.length);
		if (jsonIn.size() < jsonLength)
			return status(0x63F2);
		String text = text(jsonIn.toByteArray());
		jsonIn = null;
		try {
			JSONObject profile = new JSONObject(text);
			JSONObject profileDols = profile.getJSONArray("processor_profile_config_list").getJSONObject(0).optJSONObject("dols");
			for (String name : DOL_NAMES) {
				List<String> tags = new ArrayList<>();
				JSONArray names = profileDols == null ? null : profileDols.optJSONArray(name);
				for (int i = 0; names != null && i < names.length(); i++)
					tags.add(Parameter.getEnumFromString(names.getString(i)).getTag());
				dols.put(name, tags);
			}
		} catch (Exception e) {
			return status(0x6A80);
		}
		json = text;
		return ok("");
	}

	private void progress(String code) {
		reader.progress(HexUtils.convertHexToByteArray(code));
	}

	// encodings

	private static String text(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String flag(boolean value) {
		return value ? "01" : "00";
	}

	private static String item(List<String> list, int index) {
		return index < list.size() ? list.get(index) : "";
	}

	/** Texts in slots of fixed width, padded with NULs. */
	private static byte[] slots(int[] widths, String... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < widths.length; i++)
			out.writeBytes(Arrays.copyOf(bytes(values[i] == null ? "" : values[i]), widths[i]));
		return out.toByteArray();
	}

	private static String mac(byte[] data) {
		byte[] mac = new byte[8];
		for (int i = 0; i < data.length; i++)
			mac[i % 8] ^= data[i];
		return StandInReader.hex(mac);
	}

	private static String tlv(String tag, String hex) {
		int n = hex.length() / 2;
		return tag + (n < 0x80 ? String.format("%02X", n) : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n)) + hex;
	}

	private static int tagEnd(byte[] data, int i) {
		if ((data[i++] & 0x1F) == 0x1F) {
			while ((data[i++] & 0x80) != 0);
		}
		return i;
	}

	/** The elements of TLV data: tag and value, as hex. */
	private static List<String[]> tlv(byte[] data) {
		List<String[]> elements = new ArrayList<>();
		for (int i = 0; i < data.length; ) {
			int start = i;
			i = tagEnd(data, i);
			String tag = StandInReader.hex(Arrays.copyOfRange(data, start, i));
			int n = data[i++] & 0xFF;
			if (n > 0x80) {
				int count = n & 0x7F;
				for (n = 0; count-- > 0; )
					n = n << 8 | data[i++] & 0xFF;
			}
			elements.add(new String[] {tag, StandInReader.hex(Arrays.copyOfRange(data, i, i += n))});
		}
		return elements;
	}

	/** The tags of a DOL, one after the other. */
	private static List<String> tags(byte[] data) {
		List<String> tags = new ArrayList<>();
		for (int i = 0; i < data.length; )
			tags.add(StandInReader.hex(Arrays.copyOfRange(data, i, i = tagEnd(data, i))));
		return tags;
	}

	private static byte[] answer(byte[] data, int status) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) (status >> 8);
		answer[data.length + 1] = (byte) status;
		return answer;
	}

	private static byte[] ok(byte[] data) {
		return answer(data, 0x9000);
	}

	private static byte[] ok(String hex) {
		return answer(HexUtils.convertHexToByteArray(hex), 0x9000);
	}

	private static byte[] status(int status) {
		return answer(new byte[0], status);
	}
}
