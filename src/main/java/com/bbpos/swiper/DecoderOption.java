package com.bbpos.swiper;

/**
 * An option for SignalDecoder. None is defined; callers pass null.
 */
final class DecoderOption {
}
