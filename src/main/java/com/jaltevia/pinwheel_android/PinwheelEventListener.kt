package com.jaltevia.pinwheel_android

/**
 * The host's listener for a link session, handed in through
 * [PinwheelFragment.setPinwheelEventListener].
 */
interface PinwheelEventListener
