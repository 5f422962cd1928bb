/*
 * Turns raw reader frames into either a validated packet or a one-byte status code, then pulls
 * card fields out of that packet at fixed offsets chosen from its first (format) byte.
 * decodePacket must run first: it checks the frame length and trailing checksum, strips the key
 * block from formats 30–33 and XOR-decodes their payload, so every getter afterwards reads offsets
 * in that decoded layout. fillFields copies the fields into a caller map, toDecodeResult maps a
 * status byte to a result, and the KSN helpers read firmware and battery data. Checksum supplies
 * the CRC used for every frame, and FormatId gives the expected length of each format.
 */
package com.bbpos.swiper;

import java.util.HashMap;
import java.util.regex.Pattern;

final class SwiperPacketParser {

  /**
   * Shared zero-length result for a null frame; every null call returns this same instance.
   */
  private static final byte[] emptyBytes = new byte[0];

  /**
   * Returns one of three shapes: a copy of the first length bytes for ordinary formats (checksum
   * byte kept), a decoded packet for formats 30–33, or a single status byte. The status is 251,
   * 252 or 255 passed on from the reader, 254 for a bad checksum, or 253 for an unrecognised frame
   * or a failed key check; toDecodeResult later maps these bytes.
   */
  static byte[] decodePacket(byte[] incoming) {
    if (incoming == null) return emptyBytes;

    boolean checksumFailed = false;
    if (incoming.length > 0) {
      // Code 1 appears twice in FormatId, but packetLength looks the length up by code rather than
      // by entry, so both passes compute the same length and checksum.
      for (FormatId id : FormatId.values()) {
        int length;
        // A frame matches only if the format byte is known, its expected length is positive and
        // enough bytes arrived. packetLength gives 0 for unknown codes and -1 for an unknown
        // format-12 pattern. Extra trailing bytes are ignored.
        if (((0xFF & incoming[0]) == id.getCode()) &&
            ((length = packetLength(incoming)) > 0) &&
            (incoming.length >= length)) {
          // The checksum covers bytes 0 to length-2 and must equal the byte at length-1; e.g. a
          // 12-byte KSN frame is checked over bytes 0–10 against byte 11.
          if ((length > 0) &&
              (incoming.length >= length) &&
              (Checksum.checksum(incoming, length - 1) == incoming[(length - 1)])) {
            int formatId = 0xFF & incoming[0];

            // formats 30 to 33 carry an encrypted payload after an 8-byte key block
            if ((formatId >= FormatId.FORMAT_ID_30.getCode()) && (formatId <= FormatId.FORMAT_ID_33.getCode())) {

              // Bytes 1–8 are decrypted into the XOR key, whose own last byte must be the checksum
              // of its other bytes.
              byte[] arrayKey = new byte[8];
              System.arraycopy(incoming, 1, arrayKey, 0, 8);

              byte[] xorKey = ByteUtils2.decrypt(cipherKey, arrayKey);
              if (Checksum.checksum(xorKey, xorKey.length - 1) == xorKey[(xorKey.length - 1)]) {
                // The payload is bytes 9 through length-2, i.e. length-10 bytes, so the checksum
                // byte is dropped. For format 33 (120 bytes) that is 110 payload bytes and a
                // 111-byte decoded packet.
                byte[] packet = new byte[length - 10];
                System.arraycopy(incoming, 9, packet, 0, packet.length);
                // The format byte is put back at index 0 so the getters' offsets line up; decoded
                // byte j therefore comes from incoming byte j+8.
                byte[] decodedPacket = new byte[packet.length + 1];
                decodedPacket[0] = incoming[0];
                int index = 0;
                // Each 8-byte step XORs the next block with the key from its first byte. The inner
                // break stops at the payload end, so a short last block uses only the key's
                // leading bytes.
                for (index = 0; index < packet.length; index += 8) {
                  for (int i = 0; i < xorKey.length; i++) {
                    if (index + i == packet.length) break;
                    decodedPacket[(index + i + 1)] = (byte)(xorKey[i] ^ packet[(index + i)]);
                  }
                }
                return decodedPacket;
              }
              else {
                // A key block whose checksum fails is reported as 253, the same status as an
                // unrecognised frame.
                return singleByte(253);
              }
            }

            // Copies exactly the expected length, checksum byte included, so any extra trailing
            // bytes are left out.
            byte[] returnPacket = new byte[length];
            System.arraycopy(incoming, 0, returnPacket, 0, length);
            return returnPacket;
          }
          else {
            // The flag only decides the final status if no other entry matches; status bytes 251,
            // 252 and 255 are still checked first.
            checksumFailed = true;
          }
        }
      }
      // These first bytes match no format code, so reader-reported failures end up here and are
      // passed on as their own single byte.
      if (isTapFail(incoming)) {
        return singleByte(251);
      }
      if (isCardNotSupported(incoming)) {
        return singleByte(252);
      }
      if (isSwipeFail(incoming)) {
        return singleByte(255);
      }
    }

    if (checksumFailed) {
      return singleByte(254);
    }
    // Also reached for an empty array.
    return singleByte(253);
  }

  /**
   * Writes string fields into map by key; packet should be a decodePacket result. Existing keys
   * are overwritten, and keys that do not apply to the format are left untouched. Format 12 picks
   * its fields from the pattern byte at index 1; a pattern other than 1 or 3–6 records only
   * formatID and tcardPattern.
   */
  static void fillFields(byte[] packet, HashMap<String, String> map) {
    if ((packet == null) || (packet.length == 0)) return;

    int formatID = 0xFF & packet[0];
    map.put("formatID", Integer.toString(formatID));
    if (formatID == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];
      map.put("tcardPattern", Integer.toString(pattern));

      // Patterns 1 and 3 share one field set; 4 and 6 share another.
      if ((pattern == 1) || (pattern == 3)) {
        map.put("encTrack", getEncryptedTrack(packet));
        map.put("maskedPAN", getMaskedPan(packet));
        map.put("expiryDate", getExpiryDate(packet));
        map.put("tcardMembershipID", getMembershipId(packet));
        map.put("partialTrack", getPartialTrack(packet));
        map.put("ksn", getKsn(packet));
      }
      else if (pattern == 4) {
        map.put("encTrack", getEncryptedTrack(packet));
        map.put("tcardMembershipID", getMembershipId(packet));
        map.put("partialTrack", getPartialTrack(packet));
        map.put("ksn", getKsn(packet));
      }
      else if (pattern == 5) {
        map.put("encTrack", getEncryptedTrack(packet));
        map.put("expiryDate", getExpiryDate(packet));
        map.put("tcardMembershipID", getMembershipId(packet));
        map.put("cardholderName", getCardholderName(packet));
        map.put("partialTrack", getPartialTrack(packet));
        map.put("ksn", getKsn(packet));
      }
      else if (pattern == 6) {
        map.put("encTrack", getEncryptedTrack(packet));
        map.put("tcardMembershipID", getMembershipId(packet));
        map.put("partialTrack", getPartialTrack(packet));
        map.put("ksn", getKsn(packet));
      }
    }
    else {
      // cMAC is the 8 bytes at 169–176 of a 178-byte format-28 frame, ending just before the
      // checksum at 177.
      if (formatID == FormatId.FORMAT_ID_28.getCode()) {
        if ((0xFF & packet[0]) == FormatId.FORMAT_ID_28.getCode())
          map.put("cMAC", ByteUtils2.toHexString(packet, 169, 8));
        else {
          map.put("cMAC", "");
        }
      }
      // The KSN formats 241–243 also pass this test, but they match no offset below, so both of
      // their track statuses come out as 0.
      if (formatID >= FormatId.FORMAT_ID_28.getCode()) {
        int offset = -1;
        if ((0xFF & packet[0]) == FormatId.FORMAT_ID_29.getCode())
          offset = 108;
        else if (((0xFF & packet[0]) == FormatId.FORMAT_ID_28.getCode()) || ((0xFF & packet[0]) == FormatId.FORMAT_ID_30.getCode()) || ((0xFF & packet[0]) == FormatId.FORMAT_ID_31.getCode()))
          offset = 45;
        else if ((0xFF & packet[0]) == FormatId.FORMAT_ID_32.getCode())
          offset = 44;
        else if ((0xFF & packet[0]) == FormatId.FORMAT_ID_33.getCode())
          offset = 109;

        int trackStatus = 0;
        // A missing offset, or a packet too short to hold it, gives status 0 rather than an
        // exception.
        if ((offset < 0) || (offset + 1 > packet.length))
        {
          trackStatus = 0;
        }
        else
        {
          trackStatus = 0xFF & packet[offset];
        }
        map.put("track1Status", Integer.toString(trackStatus));

        // For every listed format, the track 2 status is the byte right after the track 1 status.
        offset = -1;
        if ((0xFF & packet[0]) == FormatId.FORMAT_ID_29.getCode())
          offset = 109;
        else if (((0xFF & packet[0]) == FormatId.FORMAT_ID_28.getCode()) || ((0xFF & packet[0]) == FormatId.FORMAT_ID_30.getCode()) || ((0xFF & packet[0]) == FormatId.FORMAT_ID_31.getCode()))
          offset = 46;
        else if ((0xFF & packet[0]) == FormatId.FORMAT_ID_32.getCode())
          offset = 45;
        else if ((0xFF & packet[0]) == FormatId.FORMAT_ID_33.getCode())
          offset = 110;

        trackStatus = 0;
        if ((offset < 0) || (offset + 1 > packet.length))
        {
          trackStatus = 0;
        }
        else
        {
          trackStatus = 0xFF & packet[offset];
        }
        map.put("track2Status", Integer.toString(trackStatus));
      }

      map.put("ksn", getKsn(packet));
      map.put("encTrack", getEncryptedTrack(packet));
      map.put("maskedPAN", getMaskedPan(packet));
      map.put("expiryDate", getExpiryDate(packet));
      map.put("cardholderName", getCardholderName(packet));

      // Formats 28 and 30–32 get no partialTrack key at all; getPartialTrack would return "" for
      // them.
      if ((formatID != FormatId.FORMAT_ID_28.getCode()) && (formatID != FormatId.FORMAT_ID_30.getCode()) && (formatID != FormatId.FORMAT_ID_31.getCode()) && (formatID != FormatId.FORMAT_ID_32.getCode()))
      {
        map.put("partialTrack", getPartialTrack(packet));
      }
    }
  }

  static boolean isValid(byte[] packet) {
    int packetType = 0xFF & packet[0];
    if (packetType == FormatId.FORMAT_ID_12.getCode())
    {

      return true;
    }

    return true;
  }

  /**
   * Builds a one-byte status frame. Values above 127 are stored as signed bytes, so 253 reads back
   * as 253 only after masking with 0xFF, as the status checks do.
   */
  private static byte[] singleByte(int value) {
    byte[] result = new byte[1];
    result[0] = (byte)value;
    return result;
  }

  /**
   * Format 12 takes its length from the pattern byte, not from the table: 1 or 3 give 85, 4 gives
   * 91, 5 gives 82, 6 gives 84, and any other pattern gives -1. A one-byte format-12 frame reads
   * pattern 0 and gets -1. Every other code uses lengthForId, which returns 0 for an unknown code.
   */
  private static int packetLength(byte[] packet) {
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = (packet.length > 1) ? 0xFF & packet[1] : 0;
      if ((pattern == 1) || (pattern == 3))
        return 85;
      if (pattern == 4)
        return 91;
      if (pattern == 5)
        return 82;
      if (pattern == 6) {
        return 84;
      }
      return -1;
    }

    return FormatId.lengthForId(formatId);
  }

  /**
   * True for the three KSN report formats 241–243.
   */
  static boolean isKsnFormat(byte[] packet)
  {
    if (((0xFF & packet[0]) == FormatId.FORMAT_ID_KSN.getCode()) || ((0xFF & packet[0]) == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getCode()) || ((0xFF & packet[0]) == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getCode())) {
      return true;
    }
    return false;
  }

  /**
   * This and the next two checks read packet[0], so an empty array throws; decodePacket calls them
   * only on non-empty input.
   */
  static boolean isTapFail(byte[] packet)
  {
    if ((0xFF & packet[0]) == 251)
      return true;
    return false;
  }

  static boolean isCardNotSupported(byte[] packet)
  {
    if ((0xFF & packet[0]) == 252)
      return true;
    return false;
  }

  static boolean isSwipeFail(byte[] packet)
  {
    if ((0xFF & packet[0]) == 255)
      return true;
    return false;
  }

  /**
   * Only status frames map to a specific result. A null or empty array and any real data packet
   * fall through to DECODE_UNKNOWN_ERROR, so call this only when decodePacket returned a single
   * byte.
   */
  static SwiperController.DecodeResult toDecodeResult(byte[] packet)
  {
    if ((packet == null) || (packet.length == 0)) {
      return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
    }
    if (isTapFail(packet))
      return SwiperController.DecodeResult.DECODE_TAP_FAIL;
    if (isCardNotSupported(packet))
      return SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED;
    if (isSwipeFail(packet))
      return SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
    if ((0xFF & packet[0]) == 254)
      return SwiperController.DecodeResult.DECODE_CRC_ERROR;
    if ((0xFF & packet[0]) == 253)
      return SwiperController.DecodeResult.DECODE_COMM_ERROR;
    return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
  }

  /**
   * Hex of everything after the format byte; for ordinary formats this includes the trailing
   * checksum byte that decodePacket keeps.
   */
  static String getPayloadString(byte[] packet)
  {
    if ((packet == null) || (packet.length == 0))
      return "";
    return ByteUtils2.toHexString(packet, 1, packet.length - 1);
  }

  static String emptyString()
  {
    return "";
  }

  /**
   * Format 241 carries no version bytes, so a fixed triple is returned. Formats 242 and 243 read
   * bytes 11–13, right after the 10 KSN bytes at 1–10. The bytes are converted as signed values,
   * so one above 127 prints as negative; other formats give an empty array.
   */
  static String[] getFirmwareVersion(byte[] packet)
  {
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_KSN.getCode()) {
      return new String[] { "3", "7", "0" };
    }
    if ((formatId == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getCode()) || (formatId == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getCode())) {
      // At least 14 bytes are needed to read index 13.
      if (14 > packet.length)
        return new String[0];
      String[] versionParts = new String[3];
      versionParts[0] = Integer.toString(packet[11]);
      versionParts[1] = Integer.toString(packet[12]);
      versionParts[2] = Integer.toString(packet[13]);

      return versionParts;
    }

    return new String[0];
  }

  static double getBatteryVoltage(byte[] packet)
  {
    if ((0xFF & packet[0]) == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getCode()) {
      if (16 > packet.length)
        return -1.0D;
      // Big-endian 16-bit value from bytes 14–15, divided by 1000; e.g. 0x0F, 0xA0 gives 4000, so
      // 4.0 is returned. -1.0 marks any other format or a packet shorter than 16 bytes.
      double voltage = (0xFF & packet[14]) << 8 | 0xFF & packet[15];
      voltage /= 1000.0D;
      return voltage;
    }

    return -1.0D;
  }

  /**
   * Picks the KSN start and byte count from the format (and, for format 12, the pattern), then
   * writes each byte as two uppercase hex digits. Format 1 yields 16 characters and all others 20.
   * An unknown format or pattern, or a packet shorter than idx+len, returns "".
   */
  static String getKsn(byte[] packet)
  {
    String ksn = "";
    int idx = 0;
    int len = 0;
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_1.getCode()) {
      idx = 31;
      len = 8;
    } else if ((formatId == FormatId.FORMAT_ID_10.getCode()) || (formatId == FormatId.FORMAT_ID_21.getCode()) || (formatId == FormatId.FORMAT_ID_28.getCode()) || (formatId == FormatId.FORMAT_ID_30.getCode()) || (formatId == FormatId.FORMAT_ID_31.getCode()) || (formatId == FormatId.FORMAT_ID_33.getCode())) {
      idx = 35;
      len = 10;
    } else if ((formatId == FormatId.FORMAT_ID_7.getCode()) || (formatId == FormatId.FORMAT_ID_11.getCode()) || (formatId == FormatId.FORMAT_ID_18.getCode()) || (formatId == FormatId.FORMAT_ID_22.getCode()) || (formatId == FormatId.FORMAT_ID_29.getCode()) || (formatId == FormatId.FORMAT_ID_32.getCode())) {
      idx = 34;
      len = 10;
    } else if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];
      len = 10;
      if (1 == pattern)
        idx = 26;
      else if (3 == pattern)
        idx = 18;
      else if (4 == pattern)
        idx = 64;
      else if (5 == pattern)
        idx = 39;
      else if (6 == pattern)
        idx = 57;
      else {
        return ksn;
      }
    } else {
      if ((formatId == FormatId.FORMAT_ID_KSN.getCode()) || (formatId == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.getCode()) || (formatId == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getCode()))
      {
        idx = 1;
        len = 10;
      }
      else return ksn;
    }
    if (idx + len > packet.length) {
      return ksn;
    }

    ksn = new String();
    for (int i = 0; i < len; i++) {
      // Nibbles 0–9 become '0'–'9' by OR with 0x30, and 10–15 become 'A'–'F' by adding 0x37; e.g.
      // byte 0x3C gives "3C".
      if (((packet[(idx + i)] & 0xF0) >> 4) < 10)
        ksn = ksn + (char)((packet[(idx + i)] & 0xF0) >> 4 | 0x30);
      else {
        ksn = ksn + (char)(((packet[(idx + i)] & 0xF0) >> 4) + 0x37);
      }
      if ((packet[(idx + i)] & 0xF) < 10)
        ksn = ksn + (char)(packet[(idx + i)] & 0xF | 0x30);
      else {
        ksn = ksn + (char)((packet[(idx + i)] & 0xF) + 0x37);
      }
    }
    return ksn;
  }

  /**
   * Formats 1, 7, 10, 11, 18, 21, 22, 29 and 33 read 26 ASCII characters at a fixed offset and are
   * padded to 26 with trailing spaces. Format 12 results start with the pattern number in decimal
   * and are not padded. Formats 28 and 30–32, the KSN formats and unknown codes give "".
   */
  private static String getPartialTrack(byte[] packet)
  {
    String partialTrack = "";
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_1.getCode()) {
      partialTrack = ByteUtils2.toAsciiString(packet, 5, 26);
    }
    else if ((formatId == FormatId.FORMAT_ID_10.getCode()) || (formatId == FormatId.FORMAT_ID_21.getCode()) || (formatId == FormatId.FORMAT_ID_33.getCode())) {
      partialTrack = ByteUtils2.toAsciiString(packet, 9, 26);
    }
    else if ((formatId == FormatId.FORMAT_ID_7.getCode()) || (formatId == FormatId.FORMAT_ID_11.getCode()) || (formatId == FormatId.FORMAT_ID_18.getCode()) || (formatId == FormatId.FORMAT_ID_22.getCode()) || (formatId == FormatId.FORMAT_ID_29.getCode()))
    {
      partialTrack = ByteUtils2.toAsciiString(packet, 8, 26);
    }
    else if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];

      if (1 == pattern) {
        // Pattern 1 splices the expiry date between one byte at 8 and 17 bytes from 9. The date is
        // 4 digits or "" when invalid, so the result is 4 characters shorter when it is missing.
        return pattern + ByteUtils2.toAsciiString(packet, 8, 1) + getExpiryDate(packet) + ByteUtils2.toAsciiString(packet, 9, 17);
      }

      if (3 == pattern)
      {
        return pattern + ByteUtils2.toAsciiString(packet, 8, 1) + getExpiryDate(packet) + ByteUtils2.toAsciiString(packet, 9, 9);
      }

      if (4 == pattern) {
        return pattern + ByteUtils2.toAsciiString(packet, 4, 60);
      }
      if (5 == pattern) {
        return pattern + ByteUtils2.toAsciiString(packet, 7, 20) + getExpiryDate(packet) + ByteUtils2.toAsciiString(packet, 27, 12);
      }
      if (6 == pattern) {
        partialTrack = ByteUtils2.toAsciiString(packet, 4, 53);
        // Pattern 6 reads 53 bytes and keeps only the part before the first character 127.
        int index = partialTrack.indexOf(127);
        if (index == -1) return pattern + partialTrack;
        return pattern + partialTrack.substring(0, index);
      }
    } else {
      return "";
    }
    // Reached by the fixed-offset formats, and by a format-12 packet with a pattern other than 1
    // or 3–6. That packet falls through with "" and comes back as 26 spaces.
    if (partialTrack.length() == 26) {
      return partialTrack;
    }

    // Left-justifies to at least 26 characters; a longer string comes back unchanged.
    return String.format("%1$-26s", partialTrack);
  }

  /**
   * Format 12 pattern 5 and formats 28 and 30–32 read the name at a fixed offset, and other
   * format-12 patterns return "". Any other format takes the partial track up to the first '^', or
   * the whole padded track if it has no '^'.
   */
  private static String getCardholderName(byte[] packet)
  {
    String cardholderName = "";

    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];
      if (5 == pattern) {
        return ByteUtils2.toAsciiString(packet, 7, 20);
      }
      return cardholderName;
    }
    if (formatId == FormatId.FORMAT_ID_32.getCode())
    {
      return ByteUtils2.toAsciiString(packet, 8, 26);
    }
    if ((formatId == FormatId.FORMAT_ID_28.getCode()) || (formatId == FormatId.FORMAT_ID_30.getCode()) || (formatId == FormatId.FORMAT_ID_31.getCode())) {
      return ByteUtils2.toAsciiString(packet, 9, 26);
    }
    cardholderName = getPartialTrack(packet);
    int index = cardholderName.indexOf("^");
    if (index != -1) {
      cardholderName = cardholderName.substring(0, index);
    }
    return cardholderName;
  }

  /**
   * Format 1 returns just four digits from bytes 1–2. Other formats build leading digits from
   * classCodeLength bytes starting at classCodeIndex, then 'X' padding, then four digits from the
   * two bytes at startIndex.
   */
  private static String getMaskedPan(byte[] packet)
  {
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_1.getCode())
    {
      String pan = new String();
      pan = pan + (char)((packet[1] & 0xF0) >> 4 | 0x30);
      pan = pan + (char)(packet[1] & 0xF | 0x30);
      pan = pan + (char)((packet[2] & 0xF0) >> 4 | 0x30);
      pan = pan + (char)(packet[2] & 0xF | 0x30);
      return pan;
    }

    // maskedDigits starts as the total PAN length and becomes the number of masked digits
    int maskedDigits = 0;
    int startIndex = 2;
    int classCodeIndex = 0;
    int classCodeLength = 0;
    if ((formatId == FormatId.FORMAT_ID_10.getCode()) || (formatId == FormatId.FORMAT_ID_21.getCode()) || (formatId == FormatId.FORMAT_ID_28.getCode()) || (formatId == FormatId.FORMAT_ID_30.getCode()) || (formatId == FormatId.FORMAT_ID_31.getCode()) || (formatId == FormatId.FORMAT_ID_33.getCode())) {
      classCodeIndex = 2;
      classCodeLength = 3;
      maskedDigits = packet[1];
      startIndex = 5;
    }
    else if ((formatId == FormatId.FORMAT_ID_7.getCode()) || (formatId == FormatId.FORMAT_ID_11.getCode()) || (formatId == FormatId.FORMAT_ID_18.getCode()) || (formatId == FormatId.FORMAT_ID_22.getCode()) || (formatId == FormatId.FORMAT_ID_29.getCode()) || (formatId == FormatId.FORMAT_ID_32.getCode())) {
      classCodeIndex = 2;
      classCodeLength = 2;
      maskedDigits = packet[1];
      startIndex = 4;
    }
    else if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];
      if ((1 == pattern) || (3 == pattern)) {
        classCodeIndex = 0;
        classCodeLength = 0;
        // Format 12 patterns 1 and 3 have no leading digits and a fixed total of 16, which gives
        // 12 X's followed by the digits from bytes 2–3.
        maskedDigits = 16;
        startIndex = 2;
      } else {
        return "";
      }
    } else {
      return "";
    }
    // Guards only the prefix and trailing reads; a packet too short for them gives "".
    if ((classCodeIndex + classCodeLength > packet.length) || (startIndex + 2 > packet.length)) {
      return "";
    }
    String pan = new String();
    for (int i = 0; i < classCodeLength; i++)
    {
      pan = pan + (char)((packet[(classCodeIndex + i)] & 0xF0) >> 4 | 0x30);
      pan = pan + (char)(packet[(classCodeIndex + i)] & 0xF | 0x30);
    }

    // Removes two digits per leading byte and the four trailing digits. E.g. format 10 with
    // packet[1] = 16 gives 6 leading digits, 16 − 6 − 4 = 6 X's and 4 trailing digits, 16
    // characters in all. Format 7 with 16 gives 4 leading digits and 8 X's. A result of zero or
    // less adds no X's.
    maskedDigits = maskedDigits - (classCodeLength << 1) - 4;
    for (int i = 0; i < maskedDigits; i++) {
      pan = pan + 'X';
    }
    for (int i = 0; i < 2; i++) {
      pan = pan + (char)((packet[(startIndex + i)] & 0xF0) >> 4 | 0x30);
      pan = pan + (char)(packet[(startIndex + i)] & 0xF | 0x30);
    }

    return pan;
  }

  /**
   * Reads two bytes as four decimal digits; e.g. 0x25, 0x12 gives "2512". An all-zero date or any
   * nibble above 9 gives "", so callers get either four digits or an empty string.
   */
  private static String getExpiryDate(byte[] packet)
  {
    int idx = 0;
    int len = 0;
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_1.getCode()) {
      idx = 3;
      len = 2;
    } else if ((formatId == FormatId.FORMAT_ID_10.getCode()) || (formatId == FormatId.FORMAT_ID_21.getCode()) || (formatId == FormatId.FORMAT_ID_28.getCode()))
    {
      idx = 7;
      len = 2;
    } else if ((formatId == FormatId.FORMAT_ID_7.getCode()) || (formatId == FormatId.FORMAT_ID_11.getCode()) || (formatId == FormatId.FORMAT_ID_18.getCode()) || (formatId == FormatId.FORMAT_ID_22.getCode()) || (formatId == FormatId.FORMAT_ID_29.getCode()) || (formatId == FormatId.FORMAT_ID_32.getCode()))
    {
      idx = 6;
      len = 2;
    } else if ((formatId == FormatId.FORMAT_ID_30.getCode()) || (formatId == FormatId.FORMAT_ID_31.getCode()) || (formatId == FormatId.FORMAT_ID_33.getCode()))
    {
      idx = 7;
      len = 2;
    } else if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];
      if ((1 == pattern) || (3 == pattern)) {
        idx = 4;
        len = 2;
      }
      else if (5 == pattern) {
        idx = 2;
        len = 2;
      } else {
        return "";
      }
    } else {
      return "";
    }
    String expiryDate = new String();
    for (int i = 0; i < len; i++) {
      expiryDate = expiryDate + (char)((packet[(idx + i)] & 0xF0) >> 4 | 0x30);
      expiryDate = expiryDate + (char)(packet[(idx + i)] & 0xF | 0x30);
    }

    // "0000" is treated as no date.
    if (expiryDate.equalsIgnoreCase("0000")) {
      return "";
    }
    if (!Pattern.matches("\\d{4}", expiryDate)) {
      return "";
    }
    return expiryDate;
  }

  /**
   * Returns the encrypted track as hex, two characters per byte; format 1 instead Base64-encodes
   * its 64 bytes at 39. The offset and length depend on the format and, for format 12, on the
   * pattern.
   */
  private static String getEncryptedTrack(byte[] packet)
  {
    int idx = 0;
    int len = 0;
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_1.getCode()) {
      idx = 39; len = 64;
      byte[] buffer = new byte[64];
      System.arraycopy(packet, idx, buffer, 0, len);
      return new String(Base64Coder.encode(buffer));
    }
    if (formatId == FormatId.FORMAT_ID_7.getCode()) {
      idx = 44; len = 40;
    } else if (formatId == FormatId.FORMAT_ID_10.getCode()) {
      idx = 45; len = 40;
    } else if (formatId == FormatId.FORMAT_ID_11.getCode()) {
      // The length is byte 44 rounded up to a multiple of 8; e.g. 37 gives (44 / 8) * 8 = 40. A
      // negative byte can give a negative length, which the check below turns into "".
      idx = 45; len = (packet[44] + 7) / 8 * 8;
    } else if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = packet[1] & 0xFF;
      if (1 == pattern) {
        idx = 36; len = 48;
      } else if (3 == pattern) {
        idx = 28; len = 56;
      } else if (4 == pattern) {
        idx = 74; len = 16;
      } else if (5 == pattern) {
        idx = 49; len = 32;
      } else if (6 == pattern) {
        idx = 67; len = 16;
      } else {
        return "";
      }
    } else if (formatId == FormatId.FORMAT_ID_18.getCode()) {
      idx = 44; len = 24;
    } else if (formatId == FormatId.FORMAT_ID_21.getCode()) {
      idx = 45; len = 24;
    } else if ((formatId == FormatId.FORMAT_ID_22.getCode()) || (formatId == FormatId.FORMAT_ID_29.getCode()))
    {
      idx = 44; len = 64;
    } else if ((formatId == FormatId.FORMAT_ID_28.getCode()) || (formatId == FormatId.FORMAT_ID_30.getCode()) || (formatId == FormatId.FORMAT_ID_31.getCode()))
    {
      idx = 49; len = 120;
    } else if (formatId == FormatId.FORMAT_ID_32.getCode()) {
      idx = 48; len = 120;
    }
    else if (formatId == FormatId.FORMAT_ID_33.getCode()) {
      idx = 45; len = 64;
    }
    else {
      return "";
    }
    // Returns "" rather than throwing when the computed span runs past the packet.
    if ((len < 0) || (idx + len > packet.length)) {
      return "";
    }
    return ByteUtils2.toHexString(packet, idx, len);
  }

  /**
   * Only format 12 has a membership ID: twelve 'X' characters followed by two bytes, at an offset
   * that depends on the pattern, as four hex digits, 16 characters in all. Other formats and
   * patterns give "".
   */
  private static String getMembershipId(byte[] packet)
  {
    int formatId = 0xFF & packet[0];
    if (formatId == FormatId.FORMAT_ID_12.getCode()) {
      int pattern = 0xFF & packet[1];
      int offset;
      if ((1 == pattern) || (3 == pattern))
        offset = 6;
      else if ((4 == pattern) || (6 == pattern))
        offset = 2;
      else if (5 == pattern)
        offset = 5;
      else {
        return "";
      }
      String membershipId = new String();
      for (int i = 0; i < 12; i++) {
        membershipId = membershipId + 'X';
      }
      membershipId = membershipId + ByteUtils2.toHexString(packet, offset, 2);
      return membershipId;
    }

    return "";
  }

  /**
   * Key passed to ByteUtils2.decrypt to recover the XOR key block of formats 30–33.
   */
  private static final byte[] cipherKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  /**
   * Table-driven CRC over a prefix of a byte array, used for frame checksums and for the decrypted
   * key block.
   */
  static final class Checksum
  {
    private static final byte[] crcTable = new byte[256];

    /**
     * Processes data[0] through data[length-1] with one table lookup per byte; length 0 returns 0.
     * The & 0xFF turns the signed XOR result into a table index from 0 to 255.
     */
    public static byte checksum(byte[] data, int length)
    {
      byte crc = 0;
      for (int i = 0; i < length; i++) {
        crc = crcTable[(crc ^ data[i]) & 0xFF];
      }
      return crc;
    }

    /**
     * Fills entries 1–255; entry 0 keeps the zero from array creation.
     */
    static
    {
      crcTable[1] = 7;
      crcTable[2] = 14;
      crcTable[3] = 9;
      crcTable[4] = 28;
      crcTable[5] = 27;
      crcTable[6] = 18;
      crcTable[7] = 21;
      crcTable[8] = 56;
      crcTable[9] = 63;
      crcTable[10] = 54;
      crcTable[11] = 49;
      crcTable[12] = 36;
      crcTable[13] = 35;
      crcTable[14] = 42;
      crcTable[15] = 45;
      crcTable[16] = 112;
      crcTable[17] = 119;
      crcTable[18] = 126;
      crcTable[19] = 121;
      crcTable[20] = 108;
      crcTable[21] = 107;
      crcTable[22] = 98;
      crcTable[23] = 101;
      crcTable[24] = 72;
      crcTable[25] = 79;
      crcTable[26] = 70;
      crcTable[27] = 65;
      crcTable[28] = 84;
      crcTable[29] = 83;
      crcTable[30] = 90;
      crcTable[31] = 93;
      crcTable[32] = -32;
      crcTable[33] = -25;
      crcTable[34] = -18;
      crcTable[35] = -23;
      crcTable[36] = -4;
      crcTable[37] = -5;
      crcTable[38] = -14;
      crcTable[39] = -11;
      crcTable[40] = -40;
      crcTable[41] = -33;
      crcTable[42] = -42;
      crcTable[43] = -47;
      crcTable[44] = -60;
      crcTable[45] = -61;
      crcTable[46] = -54;
      crcTable[47] = -51;
      crcTable[48] = -112;
      crcTable[49] = -105;
      crcTable[50] = -98;
      crcTable[51] = -103;
      crcTable[52] = -116;
      crcTable[53] = -117;
      crcTable[54] = -126;
      crcTable[55] = -123;
      crcTable[56] = -88;
      crcTable[57] = -81;
      crcTable[58] = -90;
      crcTable[59] = -95;
      crcTable[60] = -76;
      crcTable[61] = -77;
      crcTable[62] = -70;
      crcTable[63] = -67;
      crcTable[64] = -57;
      crcTable[65] = -64;
      crcTable[66] = -55;
      crcTable[67] = -50;
      crcTable[68] = -37;
      crcTable[69] = -36;
      crcTable[70] = -43;
      crcTable[71] = -46;
      crcTable[72] = -1;
      crcTable[73] = -8;
      crcTable[74] = -15;
      crcTable[75] = -10;
      crcTable[76] = -29;
      crcTable[77] = -28;
      crcTable[78] = -19;
      crcTable[79] = -22;
      crcTable[80] = -73;
      crcTable[81] = -80;
      crcTable[82] = -71;
      crcTable[83] = -66;
      crcTable[84] = -85;
      crcTable[85] = -84;
      crcTable[86] = -91;
      crcTable[87] = -94;
      crcTable[88] = -113;
      crcTable[89] = -120;
      crcTable[90] = -127;
      crcTable[91] = -122;
      crcTable[92] = -109;
      crcTable[93] = -108;
      crcTable[94] = -99;
      crcTable[95] = -102;
      crcTable[96] = 39;
      crcTable[97] = 32;
      crcTable[98] = 41;
      crcTable[99] = 46;
      crcTable[100] = 59;
      crcTable[101] = 60;
      crcTable[102] = 53;
      crcTable[103] = 50;
      crcTable[104] = 31;
      crcTable[105] = 24;
      crcTable[106] = 17;
      crcTable[107] = 22;
      crcTable[108] = 3;
      crcTable[109] = 4;
      crcTable[110] = 13;
      crcTable[111] = 10;
      crcTable[112] = 87;
      crcTable[113] = 80;
      crcTable[114] = 89;
      crcTable[115] = 94;
      crcTable[116] = 75;
      crcTable[117] = 76;
      crcTable[118] = 69;
      crcTable[119] = 66;
      crcTable[120] = 111;
      crcTable[121] = 104;
      crcTable[122] = 97;
      crcTable[123] = 102;
      crcTable[124] = 115;
      crcTable[125] = 116;
      crcTable[126] = 125;
      crcTable[127] = 122;
      crcTable[128] = -119;
      crcTable[129] = -114;
      crcTable[130] = -121;
      crcTable[131] = -128;
      crcTable[132] = -107;
      crcTable[133] = -110;
      crcTable[134] = -101;
      crcTable[135] = -100;
      crcTable[136] = -79;
      crcTable[137] = -74;
      crcTable[138] = -65;
      crcTable[139] = -72;
      crcTable[140] = -83;
      crcTable[141] = -86;
      crcTable[142] = -93;
      crcTable[143] = -92;
      crcTable[144] = -7;
      crcTable[145] = -2;
      crcTable[146] = -9;
      crcTable[147] = -16;
      crcTable[148] = -27;
      crcTable[149] = -30;
      crcTable[150] = -21;
      crcTable[151] = -20;
      crcTable[152] = -63;
      crcTable[153] = -58;
      crcTable[154] = -49;
      crcTable[155] = -56;
      crcTable[156] = -35;
      crcTable[157] = -38;
      crcTable[158] = -45;
      crcTable[159] = -44;
      crcTable[160] = 105;
      crcTable[161] = 110;
      crcTable[162] = 103;
      crcTable[163] = 96;
      crcTable[164] = 117;
      crcTable[165] = 114;
      crcTable[166] = 123;
      crcTable[167] = 124;
      crcTable[168] = 81;
      crcTable[169] = 86;
      crcTable[170] = 95;
      crcTable[171] = 88;
      crcTable[172] = 77;
      crcTable[173] = 74;
      crcTable[174] = 67;
      crcTable[175] = 68;
      crcTable[176] = 25;
      crcTable[177] = 30;
      crcTable[178] = 23;
      crcTable[179] = 16;
      crcTable[180] = 5;
      crcTable[181] = 2;
      crcTable[182] = 11;
      crcTable[183] = 12;
      crcTable[184] = 33;
      crcTable[185] = 38;
      crcTable[186] = 47;
      crcTable[187] = 40;
      crcTable[188] = 61;
      crcTable[189] = 58;
      crcTable[190] = 51;
      crcTable[191] = 52;
      crcTable[192] = 78;
      crcTable[193] = 73;
      crcTable[194] = 64;
      crcTable[195] = 71;
      crcTable[196] = 82;
      crcTable[197] = 85;
      crcTable[198] = 92;
      crcTable[199] = 91;
      crcTable[200] = 118;
      crcTable[201] = 113;
      crcTable[202] = 120;
      crcTable[203] = 127;
      crcTable[204] = 106;
      crcTable[205] = 109;
      crcTable[206] = 100;
      crcTable[207] = 99;
      crcTable[208] = 62;
      crcTable[209] = 57;
      crcTable[210] = 48;
      crcTable[211] = 55;
      crcTable[212] = 34;
      crcTable[213] = 37;
      crcTable[214] = 44;
      crcTable[215] = 43;
      crcTable[216] = 6;
      crcTable[217] = 1;
      crcTable[218] = 8;
      crcTable[219] = 15;
      crcTable[220] = 26;
      crcTable[221] = 29;
      crcTable[222] = 20;
      crcTable[223] = 19;
      crcTable[224] = -82;
      crcTable[225] = -87;
      crcTable[226] = -96;
      crcTable[227] = -89;
      crcTable[228] = -78;
      crcTable[229] = -75;
      crcTable[230] = -68;
      crcTable[231] = -69;
      crcTable[232] = -106;
      crcTable[233] = -111;
      crcTable[234] = -104;
      crcTable[235] = -97;
      crcTable[236] = -118;
      crcTable[237] = -115;
      crcTable[238] = -124;
      crcTable[239] = -125;
      crcTable[240] = -34;
      crcTable[241] = -39;
      crcTable[242] = -48;
      crcTable[243] = -41;
      crcTable[244] = -62;
      crcTable[245] = -59;
      crcTable[246] = -52;
      crcTable[247] = -53;
      crcTable[248] = -26;
      crcTable[249] = -31;
      crcTable[250] = -24;
      crcTable[251] = -17;
      crcTable[252] = -6;
      crcTable[253] = -3;
      crcTable[254] = -12;
      crcTable[255] = -13;
    }
  }

  /**
   * Maps each format code to its full frame length in bytes, counting the format byte and the
   * trailing checksum. E.g. 241 is 1 format byte + 10 KSN bytes + 1 checksum = 12, and 243 adds 3
   * version bytes and 2 battery bytes for 17.
   */
  static enum FormatId
  {
    FORMAT_ID_KSN(241, 12),
    FORMAT_ID_KSN_WITH_FIRM_VER(242, 15),
    FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL(243, 17),

    FORMAT_ID_1(1, 104),
    FORMAT_ID_7(7, 85),
    FORMAT_ID_10(10, 86),
    FORMAT_ID_11(11, 126),
    /**
     * packetLength does not use this length; it derives the format-12 length from the pattern
     * byte.
     */
    FORMAT_ID_12(12, 91),
    FORMAT_ID_18(18, 69),
    FORMAT_ID_21(21, 70),
    FORMAT_ID_22(22, 109),
    FORMAT_ID_28(28, 178),
    FORMAT_ID_29(29, 111),
    FORMAT_ID_30(30, 178),
    FORMAT_ID_31(31, 178),
    FORMAT_ID_32(32, 177),
    FORMAT_ID_33(33, 120),

    /**
     * Shares code 1 with FORMAT_ID_1. lengthForId returns the first declared match, so id 1 always
     * maps to 104, and this entry's length is used only by getTransmitSeconds.
     */
    FORMAT_ID_SET_FID(1, 3);

    private final int code;

    private final int length;

    final int getCode() { return this.code; }

    /**
     * Adds 18 to the frame length, counts 8 bits per byte and divides by 2000; e.g. format 12 (91)
     * gives 109 × 8 = 872 bits, or 0.436 seconds.
     */
    final double getTransmitSeconds()
    {
      int bits = (this.length + 17 + 1) * 8;
      return bits / 2000.0D;
    }

    private FormatId(int code, int length) {
      this.code = code;
      this.length = length;
    }

    /**
     * Linear scan in declaration order; an unknown code returns 0, which decodePacket treats as no
     * match.
     */
    static int lengthForId(int id) {
      for (FormatId f : values()) {
        if (f.code == id) return f.length;
      }
      return 0;
    }
  }
}
