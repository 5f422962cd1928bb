/*
 * Converts a stream of 16-bit audio samples into bits written to a BitStreamDecoder. Each
 * processSample call stores one sample in 64-entry ring buffers and, depending on the gain mode,
 * filters it and squares it into a two-level signal. It then times the gaps between alternating
 * edges of that signal. The pulse widths drive the decoder's read state from IDLE to PREAMBLE
 * (runs of half-bit pulse pairs) to DATA, where groups of pulses are mapped to bits through
 * emitBit. Peaks of the filtered signal seen during the preamble and data phases set adaptive
 * slicing thresholds. All ring indices advance together at the end of each call, so samples must
 * be fed one at a time and in order.
 */
package com.bbpos.swiper;

final class SignalDecoder {
    /**
     * Holds the read state and the bit-timing getters used by every pulse test, and receives each
     * decoded bit through writeBit.
     */
    private BitStreamDecoder decoder;
    /**
     * Raw input at bufIndex. Like every 64-entry array here, it is a ring buffer addressed through
     * bufIndex, the taps or wrapIndex.
     */
    private double[] samples;
    /**
     * Squared signal. Each entry is 32767, -32768, a copy of an earlier entry, or the initial 0;
     * edges are found by comparing two neighbouring entries.
     */
    private int[] levels;
    private double[] filtered;
    /**
     * Raw samples after glitch removal, used only in NexusOneWithOldSwiper mode as the input of
     * its filter.
     */
    private double[] nexusFiltered;
    /**
     * Sample differences of the filtered signal, used only by the DiffNew2K and DiffNew4K
     * branches, like the four arrays that follow.
     */
    private int[] diffs;
    private int[] absDiffs;
    private int[] peakFlags;
    private int[] signedPeaks;
    private int[] peakHistory;
    /**
     * tapN holds the ring index of the sample written N calls ago. The shift at the end of
     * processSample keeps this true, so filters can read past values without computing offsets.
     */
    private int tap1;
    private int tap2;
    private int tap3;
    private int tap4;
    private int tap5;
    private int tap6;
    private int tap7;
    private int tap8;
    private int tap9;
    private int tap10;
    private int tap11;
    /**
     * Ring position written by the current call.
     */
    private int bufIndex = 0;
    /**
     * Ring position where edges are read. The constructor places it 10 entries behind bufIndex, so
     * later rewrites of levels up to five entries back (glitch removal, MOTOROLA mode) are
     * finished before an entry is examined.
     */
    private int readIndex;
    private int previousReadIndex = 0;
    private EdgeState edge;
    private EdgeState lastEdge;
    private long sampleCount;
    /**
     * sampleCount at the last accepted edge; pulse widths are measured from it.
     */
    private long lastEdgeTime;
    /**
     * Samples between the last two alternating edges. 99999 marks that no width exists yet, which
     * is too large for any bit-time window.
     */
    private int pulseWidth;
    private int lastPulseWidth;
    /**
     * Number of one-bit pulse pairs seen in the current preamble; at least 48 are needed before
     * DATA can start on the average test.
     */
    private int preambleCount;
    /**
     * Current bit level that emitBit repeats or toggles. 2 means no level is known yet.
     */
    private byte nextBit;
    private byte lastBit;
    /**
     * Samples since the last alternating edge; when it exceeds six bit times the decoder drops
     * back to IDLE.
     */
    private int idleCount;
    /**
     * Set to 150 when a preamble starts. While it is above zero, NORMAL mode keeps filtering even
     * if the state has fallen back to IDLE.
     */
    private int settleCount;
    private int syncStage;
    private int syncCountdown;
    /**
     * Option bits as tested in processSample and updateThresholds: 1 bypasses the filter, 2 always
     * filters, 4 quarters the adaptive thresholds, 8 fixes them at ±300, 16 disables single-sample
     * glitch removal, and 32 selects the third coefficient set.
     */
    private int flags;
    /**
     * Next write positions in risingPeaks and fallingPeaks.
     */
    private int risingIndex;
    private int fallingIndex;
    /**
     * Last 48 half-bit pulse widths of the preamble, with out-of-window widths stored as 9999.
     * pulseSum and averagePulse are kept in step with it.
     */
    private int[] pulseHistory;
    private int pulseIndex;
    private int pulseSum;
    private double averagePulse;
    /**
     * 20-entry ring of DATA-phase pulse widths. pulseWriteIndex marks the next slot to fill and
     * pulseReadIndex the first pulse not yet turned into bits.
     */
    private int[] pulseWidths;
    private int pulseReadIndex;
    private int pulseWriteIndex;
    /**
     * Four consecutive ring positions starting at pulseReadIndex, i.e. the next unread pulses that
     * the decoder examines together.
     */
    private int idx0;
    private int idx1;
    private int idx2;
    private int idx3;
    /**
     * Count of stored pulses ahead of pulseReadIndex, with wrap-around taken into account.
     */
    private int pulseCountDiff;
    private GainMode gainMode;
    /**
     * Slicing levels for the filtered signal: at or above the high one the level goes high, at or
     * below the low one it goes low, and in between the previous level is held.
     */
    private int highThreshold;
    private int lowThreshold;
    /**
     * Maxima of the filtered signal found just before falling edges; risingPeaks holds minima
     * found before rising edges. Each has 24 entries that updateThresholds averages.
     */
    private double[] fallingPeaks;
    private double[] risingPeaks;
    /**
     * Samples left before MOTOROLA mode may accept another peak.
     */
    private int motorolaHold;
    private long lastMotorolaTime;
    /**
     * Calls left before the Diff modes may mark another peak.
     */
    private int holdoff;
    /**
     * Signed value of the last kept Diff-mode peak, or 0 once more than 30 samples have passed. It
     * lets a later peak of the same sign replace an earlier one.
     */
    private int lastDirection;
    private int lastPeakIndex;
    private long lastPeakTime;
    private long elapsed;

    /**
     * Selects the front-end branch in processSample and whether thresholds adapt.
     */
    enum GainMode {
        NORMAL,
        MOTOROLA,
        NexusOneWithOldSwiper,
        DiffNew2K,
        DiffNew4K
    }

    /**
     * Passed to BitStreamDecoder; in LENGTH mode peak tracking is skipped and thresholds stay at
     * ±300.
     */
    enum SilenceMode {
        SILENCE,
        LENGTH
    }

    /**
     * Result of comparing levels at readIndex with the entry before it.
     */
    enum EdgeState {
        NO_EDGE,
        RAISING,
        FALLING
    }

    /**
     * Sets up the rings and the state for IDLE decoding. The decoder is created and reset first,
     * because resetTracking and later calls read its mode and timing.
     */
    public SignalDecoder(SilenceMode silenceMode, int baudRate, int sampleRate, GainMode gainMode, DecoderOption[] options,
            int flags) {
        this.gainMode = gainMode;
        decoder = new BitStreamDecoder(silenceMode, baudRate, sampleRate, options);
        this.flags = flags;
        fallingPeaks = new double[24];
        risingPeaks = new double[24];
        pulseHistory = new int[48];
        pulseWidths = new int[20];
        decoder.reset();
        bufIndex = 0;
        // With readIndex still 0, this gives ((0 - 10) % 64 + 64) % 64 = 54, which is 10 behind
        // bufIndex 0.
        readIndex = wrapIndex(readIndex, 10, 64);
        sampleCount = 0L;
        idleCount = 0;
        edge = EdgeState.NO_EDGE;
        lastEdge = EdgeState.NO_EDGE;
        // Both widths start at the 99999 sentinel, so no pulse pair can qualify until two real
        // edges have been timed.
        pulseWidth = 99999;
        lastEdgeTime = 0L;
        lastPulseWidth = 99999;
        preambleCount = 0;
        nextBit = 2;
        lastBit = 2;
        samples = new double[64];
        levels = new int[64];
        filtered = new double[64];
        nexusFiltered = new double[64];
        diffs = new int[64];
        absDiffs = new int[64];
        peakFlags = new int[64];
        signedPeaks = new int[64];
        peakHistory = new int[64];
        motorolaHold = 7;
        lastMotorolaTime = 0L;
        resetTracking(true);
        resetPulseHistory();
        // With bufIndex 0 the taps become 63, 62 and so on down to 53, matching positions 1 to 11
        // samples back.
        tap1 = wrapIndex(bufIndex, 1, 64);
        tap2 = wrapIndex(bufIndex, 2, 64);
        tap3 = wrapIndex(bufIndex, 3, 64);
        tap4 = wrapIndex(bufIndex, 4, 64);
        tap5 = wrapIndex(bufIndex, 5, 64);
        tap6 = wrapIndex(bufIndex, 6, 64);
        tap7 = wrapIndex(bufIndex, 7, 64);
        tap8 = wrapIndex(bufIndex, 8, 64);
        tap9 = wrapIndex(bufIndex, 9, 64);
        tap10 = wrapIndex(bufIndex, 10, 64);
        tap11 = wrapIndex(bufIndex, 11, 64);
        // 53, the entry just before readIndex 54.
        previousReadIndex = wrapIndex(readIndex, 1, 64);
        settleCount = 0;
        syncStage = 0;
        syncCountdown = 0;
        holdoff = 8;
        lastDirection = 0;
        lastPeakIndex = 0;
        lastPeakTime = 0L;
        elapsed = 0L;
        idx0 = pulseReadIndex;
        idx1 = nextIndex(idx0, 20);
        idx2 = nextIndex(idx1, 20);
        idx3 = nextIndex(idx2, 20);
        pulseCountDiff = 0;
    }

    /**
     * Restores the default ±300 thresholds and restarts peak collection at slot 0. Passing true
     * also zeroes the stored peaks, so a new preamble does not average in peaks from an earlier
     * signal.
     */
    private void resetTracking(boolean resetPeakArrays) {
        highThreshold = 300;
        lowThreshold = -300;
        fallingIndex = 0;
        risingIndex = 0;
        if (resetPeakArrays) {
            fallingPeaks = new double[24];
            risingPeaks = new double[24];
        }
    }

    /**
     * Averages the 24 stored maxima and minima and scales them into thresholds. Example: all
     * falling peaks at 2000 and all rising peaks at -2000 give 48000 / 24 / 2 = 1000 and -1000.
     * Slots not yet filled count as zero: ten peaks of 2000 give 20000 / 24 / 2 = 416. Each peak
     * is truncated to int before summing, and the integer divisions truncate toward zero.
     */
    private void updateThresholds() {
        if (gainMode == GainMode.NexusOneWithOldSwiper
                || decoder.getMode() == SilenceMode.LENGTH
                || (flags & 8) == 8) {
            highThreshold = 300;
            lowThreshold = -300;
        } else {
            highThreshold = 0;
            lowThreshold = 0;
            int i = 0;
            while (i < 24) {
                highThreshold += (int) fallingPeaks[i];
                lowThreshold += (int) risingPeaks[i];
                i++;
            }
            if ((flags & 4) == 4) {
                highThreshold = highThreshold / 24 / 4;
                lowThreshold = lowThreshold / 24 / 4;
            } else {
                highThreshold = highThreshold / 24 / 2;
                lowThreshold = lowThreshold / 24 / 2;
            }
        }
    }

    private void resetPulseHistory() {
        pulseHistory = new int[48];
        pulseIndex = 0;
        pulseSum = 0;
        averagePulse = 0.0D;
    }

    /**
     * Records the extreme of the filtered signal over the last samplesPerBit entries ending at
     * readIndex, but only when an edge was seen in this call. A rising edge stores the minimum
     * that preceded it; a falling edge stores the maximum.
     */
    private void trackPeaks() {
        if (gainMode == GainMode.NexusOneWithOldSwiper
                || decoder.getMode() == SilenceMode.LENGTH) {
            return;
        }

        int pos;
        int count;
        double value;

        if (edge == EdgeState.RAISING) {
            pos = readIndex;
            // Starts from the largest 16-bit value, so that any lower filtered sample replaces it.
            value = 32767.0D;
            count = 0;
            while (count < (int) decoder.getSamplesPerBit()) {
                if (filtered[pos] < value) {
                    value = filtered[pos];
                }
                pos--;
                // Steps backwards through the ring, wrapping from 0 to 63.
                if (pos < 0) {
                    pos = 63;
                }
                count++;
            }
            risingPeaks[risingIndex] = value;
            risingIndex = nextIndex(risingIndex, 24);
        } else if (edge == EdgeState.FALLING) {
            pos = readIndex;
            value = -32768.0D;
            count = 0;
            while (count < (int) decoder.getSamplesPerBit()) {
                if (filtered[pos] > value) {
                    value = filtered[pos];
                }
                pos--;
                if (pos < 0) {
                    pos = 63;
                }
                count++;
            }
            fallingPeaks[fallingIndex] = value;
            fallingIndex = nextIndex(fallingIndex, 24);
        }
    }

    /**
     * Advances a ring index by one and wraps it to 0 at max; the index is expected to be below
     * max.
     */
    private static int nextIndex(int index, int max) {
        int result = index + 1;
        if (result >= max) {
            result = 0;
        }
        return result;
    }

    // Index `offset` positions behind `index` in the 64-entry ring buffers.
    private static int wrapIndex(int index, int offset, int size) {
        // The second modulo keeps the result non-negative, because Java's % keeps the sign of the
        // dividend; for example index 0 with offset 10 gives 54. The result is always taken modulo
        // 64.
        return ((index - offset) % 64 + 64) % 64;
    }

    /**
     * Inclusive test against multiples of samplesPerBit; with 10 samples per bit, the range 0.2 to
     * 0.8 accepts widths 2 through 8.
     */
    private boolean inBitRange(double value, double minBits, double maxBits) {
        return value >= decoder.getSamplesPerBit() * minBits && value <= decoder.getSamplesPerBit()
                * maxBits;
    }

    private boolean isOneBitPulse(double value) {
        return value >= decoder.getThreeQuarterBitTime()
                && value <= decoder.getOneAndQuarterBitTime();
    }

    /**
     * Shares its upper bound with isOneBitPulse, so a width exactly at the three-quarter point
     * passes both tests.
     */
    private boolean isHalfBitPulse(double value) {
        return value >= decoder.getQuarterBitTime()
                && value <= decoder.getThreeQuarterBitTime();
    }

    /**
     * Window used for groups of pulses spanning about two bit times.
     */
    private boolean isLongPulse(double value) {
        return value >= decoder.getOneAndThreeQuartersBitTime()
                && value <= decoder.getTwoAndQuarterBitTime();
    }

    // 0 consumes two pulses and repeats the current bit; 1 consumes one pulse and toggles it.
    private void emitBit(int bit) {
        if (bit == 0) {
            lastBit = nextBit;
            decoder.writeBit(nextBit);
            pulseReadIndex = nextIndex(pulseReadIndex, 20);
            pulseReadIndex = nextIndex(pulseReadIndex, 20);
        } else if (bit == 1) {
            // Toggling needs a known level; with nextBit 2 the value 2 is written and kept.
            if (nextBit == 0) {
                lastBit = 1;
            } else if (nextBit == 1) {
                lastBit = 0;
            } else {
                lastBit = 2;
            }
            // The written value becomes the new reference, so the next 0 repeats it and the next 1
            // flips it back.
            decoder.writeBit(lastBit);
            nextBit = lastBit;
            pulseReadIndex = nextIndex(pulseReadIndex, 20);
        }
    }

    /**
     * Handles one sample in a fixed order: store it, turn it into a level for the gain mode,
     * detect an edge at readIndex, advance the pulse state machine, apply the idle timeout, then
     * shift all ring indices. The return value is decoder.isComplete() after this sample.
     */
    final boolean processSample(short sample) {
        // The short is widened to double so the filters can work in floating point.
        samples[bufIndex] = sample;

        if (gainMode == GainMode.NORMAL) {
            // Flag 2 filters every sample, whatever the read state.
            if ((flags & 2) == 2) {
                if ((flags & 32) == 32) {
                    // Recursive filter: the new output is a weighted sum of the current input and
                    // eight past inputs, minus a weighted sum of eight past outputs. It depends on
                    // outputs from earlier calls, so filtered entries must not be overwritten out
                    // of order. The branches differ only in their coefficient sets.
                    filtered[bufIndex] = samples[bufIndex] * 1.2254131636585e-05
                            + samples[tap1] * 9.803305309268e-05
                            + samples[tap2] * 0.00034311568582438
                            + samples[tap3] * 0.00068623137164876
                            + samples[tap4] * 0.00085778921456095
                            + samples[tap5] * 0.00068623137164876
                            + samples[tap6] * 0.00034311568582438
                            + samples[tap7] * 9.803305309268e-05
                            + samples[tap8] * 1.2254131636585e-05
                            - (filtered[tap1] * -5.082691067292929
                            + filtered[tap2] * 11.671939441545106
                            - filtered[tap3] * 15.716031988819847
                            + filtered[tap4] * 13.515543856388458
                            - filtered[tap5] * 7.579335682826081
                            + filtered[tap6] * 2.700585579498258
                            - filtered[tap7] * 0.557983022920296
                            + filtered[tap8] * 0.051109942126294);
                } else if (decoder.getBaudRate() < 6000) {
                    filtered[bufIndex] = samples[bufIndex] * 0.00122130219055
                            + samples[tap1] * 0.009770417524403
                            + samples[tap2] * 0.034196461335411
                            + samples[tap3] * 0.068392922670821
                            + samples[tap4] * 0.085491153338527
                            + samples[tap5] * 0.068392922670821
                            + samples[tap6] * 0.034196461335411
                            + samples[tap7] * 0.009770417524403
                            + samples[tap8] * 0.00122130219055
                            - (filtered[tap1] * -2.18280371723522
                            + filtered[tap2] * 2.990304913083172
                            - filtered[tap3] * 2.530910169286827
                            + filtered[tap4] * 1.500195796490402
                            - filtered[tap5] * 0.60090342497911
                            + filtered[tap6] * 0.160374894400523
                            - filtered[tap7] * 0.02545031672786
                            + filtered[tap8] * 0.001845385035817);
                } else {
                    filtered[bufIndex] = samples[bufIndex] * 0.015790482894183
                    + samples[tap1] * 0.126323863153463
                    + samples[tap2] * 0.442133521037121
                    + samples[tap3] * 0.884267042074242
                    + samples[tap4] * 1.105333802592802
                    + samples[tap5] * 0.884267042074242
                    + samples[tap6] * 0.442133521037121
                    + samples[tap7] * 0.126323863153463
                    + samples[tap8] * 0.015790482894183
                    - (filtered[tap1] * 0.703089537654633
                    + filtered[tap2] * 1.260523059873258
                    + filtered[tap3] * 0.553059169732008
                    + filtered[tap4] * 0.392799319753115
                    + filtered[tap5] * 0.09882634346948
                    + filtered[tap6] * 0.030423827492119
                    + filtered[tap7] * 0.003366207326548
                    + filtered[tap8] * 0.000276155609659);
                }
            } else if ((decoder.getState() == BitStreamDecoder.ReadState.IDLE && settleCount == 0 && syncStage == 0)
                    || (flags & 1) == 1) {
                filtered[bufIndex] = samples[bufIndex];
            } else {
                // Same three coefficient sets as the always-filter branch above.
                if ((flags & 32) == 32) {
                    filtered[bufIndex] = samples[bufIndex] * 1.2254131636585e-05
                            + samples[tap1] * 9.803305309268e-05
                            + samples[tap2] * 0.00034311568582438
                            + samples[tap3] * 0.00068623137164876
                            + samples[tap4] * 0.00085778921456095
                            + samples[tap5] * 0.00068623137164876
                            + samples[tap6] * 0.00034311568582438
                            + samples[tap7] * 9.803305309268e-05
                            + samples[tap8] * 1.2254131636585e-05
                            - (filtered[tap1] * -5.082691067292929
                            + filtered[tap2] * 11.671939441545106
                            - filtered[tap3] * 15.716031988819847
                            + filtered[tap4] * 13.515543856388458
                            - filtered[tap5] * 7.579335682826081
                            + filtered[tap6] * 2.700585579498258
                            - filtered[tap7] * 0.557983022920296
                            + filtered[tap8] * 0.051109942126294);
                } else if (decoder.getBaudRate() < 6000) {
                    filtered[bufIndex] = samples[bufIndex] * 0.00122130219055
                    + samples[tap1] * 0.009770417524403
                    + samples[tap2] * 0.034196461335411
                    + samples[tap3] * 0.068392922670821
                    + samples[tap4] * 0.085491153338527
                    + samples[tap5] * 0.068392922670821
                    + samples[tap6] * 0.034196461335411
                    + samples[tap7] * 0.009770417524403
                    + samples[tap8] * 0.00122130219055
                    - (filtered[tap1] * -2.18280371723522
                    + filtered[tap2] * 2.990304913083172
                    - filtered[tap3] * 2.530910169286827
                    + filtered[tap4] * 1.500195796490402
                    - filtered[tap5] * 0.60090342497911
                    + filtered[tap6] * 0.160374894400523
                    - filtered[tap7] * 0.02545031672786
                    + filtered[tap8] * 0.001845385035817);
                } else {
                    filtered[bufIndex] = samples[bufIndex] * 0.015790482894183
                    + samples[tap1] * 0.126323863153463
                    + samples[tap2] * 0.442133521037121
                    + samples[tap3] * 0.884267042074242
                    + samples[tap4] * 1.105333802592802
                    + samples[tap5] * 0.884267042074242
                    + samples[tap6] * 0.442133521037121
                    + samples[tap7] * 0.126323863153463
                    + samples[tap8] * 0.015790482894183
                    - (filtered[tap1] * 0.703089537654633
                    + filtered[tap2] * 1.260523059873258
                    + filtered[tap3] * 0.553059169732008
                    + filtered[tap4] * 0.392799319753115
                    + filtered[tap5] * 0.09882634346948
                    + filtered[tap6] * 0.030423827492119
                    + filtered[tap7] * 0.003366207326548
                    + filtered[tap8] * 0.000276155609659);
                }

                // Counts down only on the filtered path, so the 150 samples set at preamble start
                // keep the filter running until they have elapsed.
                if (settleCount > 0) {
                    settleCount--;
                }
            }

            // Hysteresis slicing: with thresholds at ±300, a filtered value of 150 after a high
            // level keeps 32767.
            if (filtered[bufIndex] >= highThreshold) {
                levels[bufIndex] = 32767;
            } else if (filtered[bufIndex] <= lowThreshold) {
                levels[bufIndex] = -32768;
            } else {
                levels[bufIndex] = levels[tap1];
            }

            // Remove single-sample glitches between opposite levels
            if (decoder.getBaudRate() < 6000 && (flags & 16) != 16) {
                // The pattern low, high, low makes the middle sample low, and the mirrored pattern
                // makes it high. The entry changed is one behind bufIndex, which is still well
                // ahead of readIndex.
                if (levels[tap2] <= -32768 && levels[tap1] >= 32767 && levels[bufIndex] <= -32768) {
                    levels[tap1] = -32768;
                } else if (levels[tap2] >= 32767 && levels[tap1] <= -32768
                        && levels[bufIndex] >= 32767) {
                    levels[tap1] = 32767;
                }
            }

            // Remove two-sample glitches between opposite levels
            if (decoder.getBaudRate() < 5000) {
                // The pattern low, high, high, low turns both middle samples low (and the mirror
                // case high), at baud rates below 5000 only.
                if (levels[tap3] <= -32768 && levels[tap2] >= 32767 && levels[tap1] >= 32767
                        && levels[bufIndex] <= -32768) {
                    levels[tap1] = -32768;
                    levels[tap2] = -32768;
                } else if (levels[tap3] >= 32767 && levels[tap2] <= -32768
                        && levels[tap1] <= -32768 && levels[bufIndex] >= 32767) {
                    levels[tap1] = 32767;
                    levels[tap2] = 32767;
                }
            }
        } else if (gainMode == GainMode.MOTOROLA) {
            // Works on raw samples and decides the level five samples back (tap5), because a peak
            // needs five later and five earlier samples to compare against.
            filtered[bufIndex] = samples[bufIndex];
            if (motorolaHold == 0) {
                // tap5 must be at least as large as every one of the ten neighbours on both sides
                // and reach 7000.
                if (filtered[tap5] >= filtered[tap10] && filtered[tap5] >= filtered[tap9]
                        && filtered[tap5] >= filtered[tap8] && filtered[tap5] >= filtered[tap7]
                        && filtered[tap5] >= filtered[tap6] && filtered[tap5] >= filtered[bufIndex]
                        && filtered[tap5] >= filtered[tap1] && filtered[tap5] >= filtered[tap2]
                        && filtered[tap5] >= filtered[tap3] && filtered[tap5] >= filtered[tap4]
                        && filtered[tap5] >= 7000.0D
                        && (filtered[tap5] > 0.0D || filtered[wrapIndex(bufIndex, 4, 64)] > 0.0D)) {
                    long now = sampleCount;
                    long last = lastMotorolaTime;
                    // A peak is accepted only if 14 or fewer, or 18 or more, samples have passed
                    // since the last accepted one. For example, a last peak at sample 100 and a
                    // new one at 115 (a gap of 15) is ignored, and the level is copied forward
                    // instead.
                    if (now - last <= 14L || now - last >= 18L) {
                        // An accepted peak flips the level relative to the entry just before tap5;
                        // starting from the initial 0, the first peak makes it -32768.
                        if (levels[wrapIndex(bufIndex, 6, 64)] >= 0) {
                            levels[tap5] = -32768;
                        } else {
                            levels[tap5] = 32767;
                        }

                        // Blocks further peaks for the next seven calls; the else branch below
                        // counts the hold down.
                        motorolaHold = 7;
                        lastMotorolaTime = sampleCount;
                    } else {
                        levels[tap5] = levels[wrapIndex(bufIndex, 6, 64)];
                    }
                } else {
                    levels[tap5] = levels[wrapIndex(bufIndex, 6, 64)];
                }
            } else {
                levels[tap5] = levels[wrapIndex(bufIndex, 6, 64)];
                if (motorolaHold > 0) {
                    motorolaHold--;
                }
            }
        } else if (gainMode == GainMode.NexusOneWithOldSwiper) {
            // Glitches are removed on the raw samples here, before filtering. The same patterns
            // are used as for NORMAL levels, but they only match samples at full scale.
            nexusFiltered[bufIndex] = samples[bufIndex];

            if (nexusFiltered[tap2] <= -32768.0D && nexusFiltered[tap1] >= 32767.0D
                    && nexusFiltered[bufIndex] <= -32768.0D) {
                nexusFiltered[tap1] = -32768.0D;
            } else if (nexusFiltered[tap2] >= 32767.0D && nexusFiltered[tap1] <= -32768.0D
                    && nexusFiltered[bufIndex] >= 32767.0D) {
                nexusFiltered[tap1] = 32767.0D;
            }

            if (nexusFiltered[tap3] <= -32768.0D && nexusFiltered[tap2] >= 32767.0D
                    && nexusFiltered[tap1] >= 32767.0D && nexusFiltered[bufIndex] <= -32768.0D) {
                nexusFiltered[tap1] = -32768.0D;
                nexusFiltered[tap2] = -32768.0D;
            } else if (nexusFiltered[tap3] >= 32767.0D && nexusFiltered[tap2] <= -32768.0D
                    && nexusFiltered[tap1] <= -32768.0D && nexusFiltered[bufIndex] >= 32767.0D) {
                nexusFiltered[tap1] = 32767.0D;
                nexusFiltered[tap2] = 32767.0D;
            }

            // The filter output is computed three samples back (tap3) from inputs at tap3 to
            // tap11. The glitch fixes above only touch tap1 and tap2, so every input used here is
            // already final.
            filtered[tap3] = (nexusFiltered[tap3] * 0.00122130219055
                    + nexusFiltered[tap4] * 0.009770417524403
                    + nexusFiltered[tap5] * 0.034196461335411
                    + nexusFiltered[tap6] * 0.068392922670821
                    + nexusFiltered[tap7] * 0.085491153338527
                    + nexusFiltered[tap8] * 0.068392922670821
                    + nexusFiltered[tap9] * 0.034196461335411
                    + nexusFiltered[tap10] * 0.009770417524403
                    + nexusFiltered[tap11] * 0.00122130219055)
                    - (filtered[tap4] * -2.18280371723522
                    + filtered[tap5] * 2.990304913083172
                    - filtered[tap6] * 2.530910169286827
                    + filtered[tap7] * 1.500195796490402
                    - filtered[tap8] * 0.60090342497911
                    + filtered[tap9] * 0.160374894400523
                    - filtered[tap10] * 0.02545031672786
                    + filtered[tap11] * 0.001845385035817);

            // Slicing, and the glitch removal after it, run three samples back to follow the
            // delayed filter output; no baud or flag condition applies in this mode.
            if (filtered[tap3] >= highThreshold) {
                levels[tap3] = 32767;
            } else if (filtered[tap3] <= lowThreshold) {
                levels[tap3] = -32768;
            } else {
                levels[tap3] = levels[tap4];
            }

            if (levels[tap5] <= -32768 && levels[tap4] >= 32767 && levels[tap3] <= -32768) {
                levels[tap4] = -32768;
            } else if (levels[tap5] >= 32767 && levels[tap4] <= -32768 && levels[tap3] >= 32767) {
                levels[tap4] = 32767;
            }

            if (levels[tap6] <= -32768 && levels[tap5] >= 32767 && levels[tap4] >= 32767
                    && levels[tap3] <= -32768) {
                levels[tap4] = -32768;
                levels[tap5] = -32768;
            } else if (levels[tap6] >= 32767 && levels[tap5] <= -32768
                    && levels[tap4] <= -32768 && levels[tap3] >= 32767) {
                levels[tap4] = 32767;
                levels[tap5] = 32767;
            }
        } else if (gainMode == GainMode.DiffNew2K) {
            filtered[bufIndex] = samples[bufIndex] * 5.6153572214e-05
            + samples[tap1] * 0.00044922857771
            + samples[tap2] * 0.001572300021984
            + samples[tap3] * 0.003144600043967
            + samples[tap4] * 0.003930750054959
            + samples[tap5] * 0.003144600043967
            + samples[tap6] * 0.001572300021984
            + samples[tap7] * 0.00044922857771
            + samples[tap8] * 5.6153572214e-05
            - (filtered[tap1] * -4.355808286466951
            + filtered[tap2] * 8.818291617321238
            - filtered[tap3] * 10.652441899879769
            + filtered[tap4] * 8.326165573036315
            - filtered[tap5] * 4.286901445233071
            + filtered[tap6] * 1.414001912920507
            - filtered[tap7] * 0.272318832763285
            + filtered[tap8] * 0.023386675551722);

            // Difference over two samples. The peak test below looks at the entry five back, so
            // three later and three earlier differences exist to compare.
            diffs[bufIndex] = (int) (filtered[bufIndex] - filtered[tap2]);
            absDiffs[bufIndex] = Math.abs(diffs[bufIndex]);
            peakFlags[tap5] = 0;

            // A peak needs a magnitude of at least 100, no lower than the entries 8 to 10 and 0 to
            // 2 positions back, and holdoff at 0.
            if (holdoff == 0 && absDiffs[tap5] >= 100 && absDiffs[tap5] - absDiffs[tap8] >= 0
                    && absDiffs[tap5] - absDiffs[tap9] >= 0
                    && absDiffs[tap5] - absDiffs[tap10] >= 0
                    && absDiffs[tap5] - absDiffs[tap2] >= 0
                    && absDiffs[tap5] - absDiffs[tap1] >= 0
                    && absDiffs[tap5] - absDiffs[bufIndex] >= 0) {
                peakFlags[tap5] = 1;
                // The decrement just below runs in the same call, so 8 blocks the next seven calls
                // before another peak can be marked.
                holdoff = 8;
            }

            if (holdoff > 0) {
                holdoff--;
            }

            // Carries the signed difference at a marked peak and 0 elsewhere.
            signedPeaks[tap5] = peakFlags[tap5] * diffs[tap5];
            // Clears the slot just past the read point (30 back), so when the ring wraps around
            // that slot reads 0 unless a new peak is stored there.
            peakHistory[wrapIndex(bufIndex, 31, 64)] = 0;
            elapsed = sampleCount - lastPeakTime;

            if (signedPeaks[tap5] > 0) {
                peakHistory[tap5] = signedPeaks[tap5];
                // Two peaks of the same sign within 30 samples: the earlier one is erased, so if
                // it has not yet reached the read point only the later one sets the level.
                if (lastDirection > 0 && elapsed <= 30L) {
                    peakHistory[lastPeakIndex] = 0;
                }
                lastDirection = peakHistory[tap5];
                lastPeakIndex = tap5;
                lastPeakTime = sampleCount;
            } else if (signedPeaks[tap5] < 0) {
                peakHistory[tap5] = signedPeaks[tap5];
                if (lastDirection < 0 && elapsed <= 30L) {
                    peakHistory[lastPeakIndex] = 0;
                }
                lastDirection = peakHistory[tap5];
                lastPeakIndex = tap5;
                lastPeakTime = sampleCount;
            }

            // After 30 samples without a peak the next peak is not compared with the old one.
            if (elapsed > 30L) {
                lastDirection = 0;
            }

            // Levels follow peaks 30 samples late: a positive peak sets high, a negative one sets
            // low, otherwise the level is held. The delay is what gives a later peak time to
            // cancel an earlier one.
            if (peakHistory[wrapIndex(bufIndex, 30, 64)] > 0) {
                levels[bufIndex] = 32767;
            } else if (peakHistory[wrapIndex(bufIndex, 30, 64)] < 0) {
                levels[bufIndex] = -32768;
            } else {
                levels[bufIndex] = levels[tap1];
            }
        } else if (gainMode == GainMode.DiffNew4K) {
            // Same peak scheme as DiffNew2K, but with its own coefficients, a difference over
            // three samples, fewer neighbours in the peak test and a holdoff that blocks the next
            // three calls.
            filtered[bufIndex] = samples[bufIndex] * 0.000189134728832
                    + samples[tap1] * 0.00151307783066
                    + samples[tap2] * 0.005295772407309
                    + samples[tap3] * 0.010591544814617
                    + samples[tap4] * 0.013239431018271
                    + samples[tap5] * 0.010591544814617
                    + samples[tap6] * 0.005295772407309
                    + samples[tap7] * 0.00151307783066
                    + samples[tap8] * 0.000189134728832
                    - (filtered[tap1] * -3.630227895916819
                    + filtered[tap2] * 6.428098786417692
                    - filtered[tap3] * 6.942983628806667
                    + filtered[tap4] * 4.932067023910494
                    - filtered[tap5] * 2.335152309910459
                    + filtered[tap6] * 0.715004275771348
                    - filtered[tap7] * 0.128800362342363
                    + filtered[tap8] * 0.01041260145788);

            diffs[bufIndex] = (int) (filtered[bufIndex] - filtered[tap3]);
            absDiffs[bufIndex] = Math.abs(diffs[bufIndex]);
            peakFlags[tap5] = 0;

            if (holdoff == 0 && absDiffs[tap5] >= 100 && absDiffs[tap5] - absDiffs[tap7] >= 0
                    && absDiffs[tap5] - absDiffs[tap8] >= 0
                    && absDiffs[tap5] - absDiffs[tap3] >= 0
                    && absDiffs[tap5] - absDiffs[tap2] >= 0) {
                peakFlags[tap5] = 1;
                holdoff = 4;
            }

            if (holdoff > 0) {
                holdoff--;
            }

            signedPeaks[tap5] = peakFlags[tap5] * diffs[tap5];
            peakHistory[wrapIndex(bufIndex, 31, 64)] = 0;
            elapsed = sampleCount - lastPeakTime;

            if (signedPeaks[tap5] > 0) {
                peakHistory[tap5] = signedPeaks[tap5];
                if (lastDirection > 0 && elapsed <= 30L) {
                    peakHistory[lastPeakIndex] = 0;
                }
                lastDirection = peakHistory[tap5];
                lastPeakIndex = tap5;
                lastPeakTime = sampleCount;
            } else if (signedPeaks[tap5] < 0) {
                peakHistory[tap5] = signedPeaks[tap5];
                if (lastDirection < 0 && elapsed <= 30L) {
                    peakHistory[lastPeakIndex] = 0;
                }
                lastDirection = peakHistory[tap5];
                lastPeakIndex = tap5;
                lastPeakTime = sampleCount;
            }

            if (elapsed > 30L) {
                lastDirection = 0;
            }

            if (peakHistory[wrapIndex(bufIndex, 30, 64)] > 0) {
                levels[bufIndex] = 32767;
            } else if (peakHistory[wrapIndex(bufIndex, 30, 64)] < 0) {
                levels[bufIndex] = -32768;
            } else {
                levels[bufIndex] = levels[tap1];
            }
        }

        // Edges are read 10 samples behind the write position, by comparing with the entry before
        // readIndex.
        if (levels[readIndex] > levels[previousReadIndex]) {
            edge = EdgeState.RAISING;
        } else if (levels[readIndex] < levels[previousReadIndex]) {
            edge = EdgeState.FALLING;
        } else {
            edge = EdgeState.NO_EDGE;
        }

        // Only an edge opposite to the last one closes a pulse. For example, a falling edge at
        // sample 200 followed by a rising edge at 205 gives pulseWidth 5.
        if ((edge == EdgeState.RAISING && lastEdge == EdgeState.FALLING)
                || (edge == EdgeState.FALLING && lastEdge == EdgeState.RAISING)) {
            pulseWidth = (int) (sampleCount - lastEdgeTime);
            idleCount = 0;

            if (decoder.getState() == BitStreamDecoder.ReadState.IDLE) {
                // A preamble starts when two consecutive pulses each pass the half-bit test and
                // together pass the one-bit test.
                if (isOneBitPulse((pulseWidth + lastPulseWidth))
                        && isHalfBitPulse(pulseWidth) && isHalfBitPulse(lastPulseWidth)) {
                    decoder.setState(BitStreamDecoder.ReadState.PREAMBLE);
                    preambleCount = 0;
                    resetTracking(true);
                    resetPulseHistory();
                    // Keeps the NORMAL filter running for 150 samples, even if the state falls
                    // back to IDLE before the pulses settle.
                    settleCount = 150;
                } else {
                    decoder.setState(BitStreamDecoder.ReadState.IDLE);
                    // Any other pair keeps the decoder idle and restores the default thresholds.
                    resetTracking(false);
                }
            } else if (decoder.getState() == BitStreamDecoder.ReadState.PREAMBLE) {
                // DATA starts on a one-bit pulse that follows a half-bit pulse, with their sum
                // between one and a quarter and one and three quarters bit times. It also needs
                // either 48 or more preamble pairs with an average half pulse between two and
                // three fifths of a bit, or an active sync countdown.
                if ((pulseWidth + lastPulseWidth) >= decoder.getOneAndQuarterBitTime()
                        && (pulseWidth + lastPulseWidth) <= decoder
                        .getOneAndThreeQuartersBitTime()
                        && isOneBitPulse(pulseWidth) && isHalfBitPulse(lastPulseWidth)
                        && ((preambleCount >= 48 && averagePulse >= decoder.getTwoFifthsBitTime()
                        && averagePulse <= decoder.getThreeFifthsBitTime())
                        || (syncStage == 2 && syncCountdown > 0))) {
                    // Reference level for the first bit, which emitBit then repeats or toggles.
                    nextBit = 1;
                    decoder.setState(BitStreamDecoder.ReadState.DATA);
                    // Thresholds come from the peaks collected during the preamble before any data
                    // pulse is sliced.
                    updateThresholds();

                    for (int i = 0; i < 20; i++) {
                        pulseWidths[i] = 0;
                    }

                    pulseWriteIndex = 0;
                    pulseReadIndex = 0;
                    // syncStage moves from 1 to 2 here; when the countdown has reached 0,
                    // syncStage returns to 0.
                    if (syncStage == 1) {
                        syncStage = 2;
                    }
                    if (syncCountdown > 0) {
                        syncCountdown--;
                    } else {
                        syncStage = 0;
                    }
                } else if (isOneBitPulse((pulseWidth + lastPulseWidth))) {
                    preambleCount++;
                    trackPeaks();

                    // Thresholds are recomputed once fallingIndex reaches 21, the first time after
                    // 21 falling peaks and again each time the index cycles back there.
                    if (fallingIndex == 21) {
                        updateThresholds();
                    }

                    // Half-bit pulses outside the accepted window count as outliers in the average
                    int filteredValue = pulseWidth;
                    // Window of 0.35 to 0.65 bit, then widened: with 10 samples per bit, low = 3
                    // (already below 8) and high = 6, which is raised to 12, so widths 3 to 12
                    // count as they are.
                    int low = (int) (decoder.getSamplesPerBit() * 0.7D / 2.0D);
                    int high = (int) (decoder.getSamplesPerBit() * 1.3D / 2.0D);

                    if (low > (int) decoder.getSamplesPerBit() - 2) {
                        low = (int) decoder.getSamplesPerBit() - 2;
                    }

                    if (high < (int) decoder.getSamplesPerBit() + 2) {
                        high = (int) decoder.getSamplesPerBit() + 2;
                    }

                    if (filteredValue < low || filteredValue > high) {
                        filteredValue = 9999;
                    }

                    // Running sum: the entry about to be overwritten is removed first. Unwritten
                    // slots are zero, so the average is too low until 48 widths are stored. One
                    // 9999 outlier among widths of 5 gives (47 × 5 + 9999) / 48 ≈ 213, which
                    // blocks DATA until that outlier leaves the window.
                    pulseSum -= pulseHistory[pulseIndex];
                    pulseSum += filteredValue;
                    pulseHistory[pulseIndex] = filteredValue;
                    averagePulse = pulseSum / 48.0D;
                    pulseIndex = nextIndex(pulseIndex, 48);
                } else {
                    // A pair that is not one bit long ends the preamble.
                    decoder.setState(BitStreamDecoder.ReadState.IDLE);
                    resetTracking(false);
                }
            } else if (decoder.getState() == BitStreamDecoder.ReadState.DATA) {
                // Each pulse is stored before decoding. Pulses are only turned into bits once more
                // than five are stored ahead of the read position, so idx0 to idx3 all hold real
                // widths.
                pulseWidths[pulseWriteIndex] = pulseWidth;
                idx0 = pulseReadIndex;
                idx1 = nextIndex(idx0, 20);
                idx2 = nextIndex(idx1, 20);
                idx3 = nextIndex(idx2, 20);

                // Unread count with wrap; for example, write 2 and read 18 give 2 + 20 - 18 = 4.
                if (pulseWriteIndex < pulseReadIndex) {
                    pulseCountDiff = pulseWriteIndex + 20 - pulseReadIndex;
                } else {
                    pulseCountDiff = pulseWriteIndex - pulseReadIndex;
                }

                if (pulseCountDiff >= 5) {
                    // Four pulses spanning about two bits are read as two zeros, since each zero
                    // consumes two half-bit pulses.
                    if (isLongPulse(pulseWidths[idx0] + pulseWidths[idx1] + pulseWidths[idx2]
                            + pulseWidths[idx3])) {
                        emitBit(0);
                        emitBit(0);
                    } else if (isLongPulse(
                            pulseWidths[idx0] + pulseWidths[idx1] + pulseWidths[idx2])
                            && inBitRange(pulseWidths[idx0], 0.2, 0.8)
                            && inBitRange(pulseWidths[idx1], 0.2, 0.8)
                            && inBitRange(pulseWidths[idx2], 0.7, 1.3)) {
                        emitBit(0);
                        emitBit(1);
                    } else if (isLongPulse(
                            pulseWidths[idx0] + pulseWidths[idx1] + pulseWidths[idx2])
                            && inBitRange(pulseWidths[idx0], 0.7, 1.3)
                            && inBitRange(pulseWidths[idx1], 0.2, 0.8)
                            && inBitRange(pulseWidths[idx2], 0.2, 0.8)) {
                        emitBit(1);
                        emitBit(0);
                    } else if (isLongPulse(pulseWidths[idx0] + pulseWidths[idx1])
                            && inBitRange(pulseWidths[idx0], 0.7, 1.3)
                            && inBitRange(pulseWidths[idx1], 0.7, 1.3)) {
                        emitBit(1);
                        emitBit(1);
                    } else if (isOneBitPulse(pulseWidths[idx0] + pulseWidths[idx1])) {
                        emitBit(0);
                    } else if (isOneBitPulse(pulseWidths[idx0])) {
                        emitBit(1);
                    } else if (inBitRange(pulseWidths[idx0], 0.75, 2.0)) {
                        emitBit(1);
                    } else if (isOneBitPulse(pulseWidths[idx1] + pulseWidths[idx2])) {
                        emitBit(1);
                        emitBit(0);
                    } else if (inBitRange(pulseWidths[idx1], 0.75D, 2.0D)) {
                        emitBit(1);
                        emitBit(1);
                    } else {
                        // No pattern matches, so decoding stops and the decoder returns to IDLE.
                        decoder.setState(BitStreamDecoder.ReadState.IDLE);
                        resetTracking(false);
                    }
                }

                // The write position advances only after decoding, so the newest pulse is counted
                // but never overwritten by the next store.
                pulseWriteIndex = nextIndex(pulseWriteIndex, 20);
                trackPeaks();
                if (fallingIndex == 21) {
                    updateThresholds();
                }
            }

            // The closing edge starts the next pulse, and its width is kept so the next pair test
            // can use it.
            lastEdgeTime = sampleCount;
            lastEdge = edge;
            lastPulseWidth = pulseWidth;
        } else if (edge != EdgeState.NO_EDGE && lastEdge == EdgeState.NO_EDGE) {
            lastEdgeTime = sampleCount;
            lastEdge = edge;
            lastPulseWidth = 99999;
            decoder.setState(BitStreamDecoder.ReadState.IDLE);
            resetTracking(false);
        }

        // idleCount was cleared by an alternating edge in this call, so it only passes six bit
        // times after that long without one.
        idleCount++;
        if (idleCount > decoder.getSixBitTime()) {
            idleCount = 0;
            decoder.setState(BitStreamDecoder.ReadState.IDLE);
            resetTracking(false);
        }

        // Every tap moves one step further back and tap1 takes the current slot, so on the next
        // call tapN is again N samples behind. This must come after all reads and writes of this
        // sample.
        tap11 = tap10;
        tap10 = tap9;
        tap9 = tap8;
        tap8 = tap7;
        tap7 = tap6;
        tap6 = tap5;
        tap5 = tap4;
        tap4 = tap3;
        tap3 = tap2;
        tap2 = tap1;
        tap1 = bufIndex;
        bufIndex++;
        if (bufIndex >= 64) {
            bufIndex = 0;
        }
        // readIndex advances with bufIndex, keeping the 10-entry lag and keeping previousReadIndex
        // right behind it.
        previousReadIndex = readIndex;
        readIndex++;
        if (readIndex >= 64) {
            readIndex = 0;
        }
        sampleCount++;
        return decoder.isComplete();
    }

    final byte[] getPacket() {
        return decoder.getData();
    }

    final BitStreamDecoder.ReadState getReadState() {
        return decoder.getState();
    }

    final boolean isSignalDetected() {
        return decoder.isDataPhase();
    }
}
