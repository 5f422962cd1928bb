/*
 * Packs demodulated bits, most significant bit first, into byte frames and hands each finished
 * frame to a reader through a pair of swapped buffers. A caller moves the decoder through IDLE,
 * PREAMBLE and DATA with setState and feeds bits to writeBit. A frame completes in one of two
 * ways: in SILENCE mode when the state leaves DATA, or in LENGTH mode once writeBit has counted
 * enough bytes. Completion swaps the buffers, so the finished frame sits in previousBuffer while
 * new bits go to the other buffer; getData copies it out and clears the complete flag. The timing
 * getters give fractions of one bit period in samples.
 */
package com.bbpos.swiper;

final class BitStreamDecoder {
    enum ReadState {
        IDLE,       // Waiting for sync/preamble
        PREAMBLE,   // Reading leader/sync bits
        DATA        // Reading data bits
    }

    private ReadState state = ReadState.IDLE;
    /**
     * Read only for null and length in LENGTH mode; a null array skips those checks, and an empty
     * one makes the leader test fail.
     */
    private DecoderOption[] segments;

    private SignalDecoder.SilenceMode mode;
    private int sampleRate; // actual current sampling rate, could be 16000 or 44100
    private int baudRate;

    // Timing
    private double samplesPerBit; // samples per bit
    private double quarterBitTime;      // 1/4 bit time
    private double twoFifthsBitTime;    // 2/5 bit time
    private double threeFifthsBitTime;  // 3/5 bit time
    private double threeQuarterBitTime; // 3/4 bit time
    private double oneAndQuarterBitTime;    // 1.25 bit time
    private double oneAndThreeQuartersBitTime; // 1.75 bit time
    private double twoAndQuarterBitTime;    // 2.25 bit time
    private double sixBitTime;              // 6 bit time

    /**
     * Marks the bit slot in currentBuffer[byteIndex] that the next writeBit fills, stepping from
     * 0x80 down to 0x01.
     */
    private byte bitMask;

    /**
     * Two 2048-byte buffers alternate roles: one is being filled and the other holds the last
     * finished frame.
     */
    private byte[] bufferA = new byte[2 * 1024];
    private byte[] bufferB = new byte[2 * 1024];
    private byte[] currentBuffer = bufferA;
    /**
     * Stays null until the first frame completes, so getData must only be called once isComplete
     * is true.
     */
    private byte[] previousBuffer = null;

    private int byteIndex;
    private int dataLength;

    private int syncCount; // syncBytes
    private int leaderCount; // leaderBytes

    private boolean complete = false;
    private boolean dataPhase;

    public BitStreamDecoder(SignalDecoder.SilenceMode mode, int baudRate, int desiredSampleRate, DecoderOption[] segments) {
        byteIndex = 0;
        dataLength = 0;
        syncCount = 0;
        leaderCount = 0;

        bitMask = (byte) 0x80;

        this.segments = segments;
        this.mode = mode;
        sampleRate = 44100;
        this.baudRate = baudRate;
        // Example: at 1200 baud this gives 44100 / 1200 = 36.75 samples per bit, and the
        // quarter-bit time becomes about 9.19.
        samplesPerBit = sampleRate / (double) this.baudRate;
        updateTimings();

        // make audio input sampling rate 16kHZ
        if (desiredSampleRate == 16000) {
            // Any requested rate other than 16000 leaves the 44100 timings in place.
            sampleRate = desiredSampleRate;
            samplesPerBit = sampleRate / (double) this.baudRate;
            updateTimings();
        }

        reset();
    }

    /**
     * Must run after every change to samplesPerBit, because the threshold fields are cached copies
     * and are not recomputed on read.
     */
    private void updateTimings() {
        double spb = samplesPerBit;
        quarterBitTime = spb * 0.25;
        twoFifthsBitTime = spb * 0.4;
        threeFifthsBitTime = spb * 0.6;
        threeQuarterBitTime = spb * 0.75;
        oneAndQuarterBitTime = spb * 1.25;
        oneAndThreeQuartersBitTime = spb * 1.75;
        twoAndQuarterBitTime = spb * 2.25;
        sixBitTime = spb * 6;
    }

    final ReadState getState() {
        return state;
    }

    final SignalDecoder.SilenceMode getMode() {
        return mode;
    }

    final double getSamplesPerBit() {
        return samplesPerBit;
    }

    final boolean isComplete() {
        return complete;
    }

    final int getBaudRate() {
        return baudRate;
    }

    final boolean isDataPhase() {
        return dataPhase;
    }

    final double getQuarterBitTime() {
        return quarterBitTime;
    }

    final double getTwoFifthsBitTime() {
        return twoFifthsBitTime;
    }

    final double getThreeFifthsBitTime() {
        return threeFifthsBitTime;
    }

    final double getThreeQuarterBitTime() {
        return threeQuarterBitTime;
    }

    final double getOneAndQuarterBitTime() {
        return oneAndQuarterBitTime;
    }

    final double getOneAndThreeQuartersBitTime() {
        return oneAndThreeQuartersBitTime;
    }

    final double getTwoAndQuarterBitTime() {
        return twoAndQuarterBitTime;
    }

    final double getSixBitTime() {
        return sixBitTime;
    }

    /**
     * Allocates fresh buffers rather than clearing the old ones, so no earlier frame survives a
     * reset.
     */
    final void reset() {
        state = ReadState.IDLE;
        bufferA = new byte[2 * 1024];
        bufferB = new byte[2 * 1024];
        currentBuffer = bufferA;
        previousBuffer = null;
        byteIndex = 0;
        dataLength = 0;
        bitMask = (byte) 0x80;
        complete = false;
        syncCount = 0;
        leaderCount = 0;
        dataPhase = false;
    }

    final void writeBit(byte bit) {
        // Zero bits are cleared explicitly because the buffers are reused after a swap and may
        // still hold an earlier frame's bytes; a value other than 0 or 1 leaves the bit unchanged
        // but still uses up its slot.
        if (bit == 0) {
            currentBuffer[byteIndex] = (byte) (currentBuffer[byteIndex] & ~bitMask);
        } else if (bit == 1) {
            currentBuffer[byteIndex] = (byte) (currentBuffer[byteIndex] | bitMask);
        }
        // dataPhase turns true with the first bit of the second byte, and writeBit does not change
        // it again after that.
        if (byteIndex < 2) {
            if (byteIndex == 0) {
                dataPhase = false;
            } else if (byteIndex == 1) {
                dataPhase = true;
            }
        }

        // The 0x7F mask undoes sign extension: 0x80 shifted right gives 0xC0, and masking gives
        // 0x40; after 0x01 the mask becomes 0 and wraps back to 0x80.
        bitMask = (byte) ((bitMask >> 1) & 0x7F);
        if (bitMask == 0) {
            bitMask = (byte) 0x80;
            // Caps the index at the last slot of the 2048-byte buffer, so excess bytes overwrite
            // the final byte instead of running past the end.
            if (byteIndex < 2047) {
                byteIndex++;
            }

            if (mode != SignalDecoder.SilenceMode.SILENCE) {
                if (mode == SignalDecoder.SilenceMode.LENGTH && segments != null) {
                    int firstByte = currentBuffer[0] & 0xFF;
                    // Reached when the first whole byte has just been written; a nonzero first
                    // byte, or an empty segments array, sends the state to IDLE, which resets the
                    // write position.
                    if (byteIndex == 1) {
                        // Detect leader: first byte must be zero
                        boolean leaderFound = false;
                        for (int i = 0, size = segments.length; i < size; i++) {

                            if (firstByte == 0) {
                                leaderCount = 0;
                                leaderFound = true;
                                break;
                            }
                        }

                        if (!leaderFound) {
                            setState(ReadState.IDLE);
                        }
                    } else if (byteIndex == 4) {
                        // Check sync
                        for (int i = 0, size = segments.length; i < size; i++) {
                            if (firstByte == 0) {
                                // found one, exit
                                syncCount = 0;
                                break;
                            }
                        }
                    } else if (byteIndex > 4 && byteIndex >= (leaderCount + syncCount)) {
                        setState(ReadState.IDLE);

                        // The complete guard keeps an unread frame in previousBuffer from being
                        // overwritten by the next one.
                        if (!complete) {
                            //switch buffer and complete
                            if (currentBuffer == bufferA) {
                                currentBuffer = bufferB;
                                previousBuffer = bufferA;
                            } else {
                                currentBuffer = bufferA;
                                previousBuffer = bufferB;
                            }
                            complete = true;
                            byteIndex = 0;
                            bitMask = (byte) 0x80;
                            dataLength = leaderCount + syncCount;
                        }
                    }
                }
            }
        }
    }

    /**
     * A request for the current state changes nothing; each real transition resets the fields that
     * the new phase starts from.
     */
    final void setState(ReadState newState) {
        ReadState oldState = state;
        if (newState != oldState) {
            state = newState;

            if (newState == ReadState.IDLE) {
                if (mode == SignalDecoder.SilenceMode.SILENCE) {
                    if (oldState == ReadState.DATA) {
                        if (!complete) {
                            if (currentBuffer == bufferA) {
                                currentBuffer = bufferB;
                                previousBuffer = bufferA;
                            } else {
                                currentBuffer = bufferA;
                                previousBuffer = bufferB;
                            }
                            complete = true;
                            // Example: if 83 bits were written before the drop to IDLE, byteIndex
                            // is 10, so the frame is 10 bytes and the three bits of the partial
                            // eleventh byte are dropped.
                            dataLength = byteIndex;
                            byteIndex = 0;
                            bitMask = (byte) 0x80;
                        }
                    }
                } else if (mode == SignalDecoder.SilenceMode.LENGTH) {

                }
                // Every entry to IDLE, in either mode, rewinds the write position to the start of
                // the current buffer.
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (newState == ReadState.PREAMBLE) {
                // Entering PREAMBLE clears complete, so a finished frame that was never fetched is
                // no longer reported, although its bytes stay in previousBuffer.
                complete = false;
                syncCount = 0;
                leaderCount = 0;
                byteIndex = 0;
                bitMask = (byte) 0x80;
            } else if (newState == ReadState.DATA) {
                dataPhase = false;
            }
        }

        if (oldState != state) {
            if (oldState != ReadState.IDLE || state != ReadState.PREAMBLE) {
                if (oldState != ReadState.PREAMBLE || state != ReadState.DATA) {
                    if (oldState != ReadState.DATA) {
                    }
                }
            }
        }
    }

    /**
     * Returns a new array of dataLength bytes, so later writes into the swapped buffers cannot
     * change it; fetching also clears complete so the next frame can be swapped in.
     */
    final byte[] getData() {
        byte[] result = new byte[dataLength];
        System.arraycopy(previousBuffer, 0, result, 0, dataLength);
        complete = false;
        dataPhase = false;
        return result;
    }
}
