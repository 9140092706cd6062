package com.pridario.CallLog.Dialer;

/**
 * The keypad used below API 21; MainActivity forwards its layout clicks to it. It behaves as
 * DialpadFragment.
 */
public class DialFragment_ApiLOw extends DialpadFragment {
}
