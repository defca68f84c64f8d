package cbsw;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

/** A JTAG sequence: per TCK cycle a TMS, a TDI and a TDO-mask bit, cycle i in bit i. */
public class TapBuilder {
	final int chainLength, chainPosition;
	/**
	 * The sets grow as cycles are added, and length counts the cycles. clear() resets all four.
	 */
	final BitSet tms = new BitSet(), tdi = new BitSet(), tdoMask = new BitSet();
	int length;

	/* chainLength: devices on the chain, each with a 6-bit IR; chainPosition: the FPGA's, 0 nearest TDO */
	public TapBuilder(int chainLength, int chainPosition) {
		this.chainLength = chainLength;
		this.chainPosition = chainPosition;
	}

	public void clear() {
		this.tms.clear();
		this.tdi.clear();
		this.tdoMask.clear();
		this.length = 0;
	}

	void cycle(boolean tms, boolean tdi, boolean mask) {
		this.tms.set(this.length, tms);
		this.tdi.set(this.length, tdi);
		this.tdoMask.set(this.length++, mask);
	}

	/* TMS bits in the order given, TDI 0 */
	void tms(String bits) {
		for (char c : bits.toCharArray()) cycle(c == '1', false, false);
	}

	/* Test-Logic-Reset, then Run-Test/Idle for 1 + n cycles */
	public void rti(int n) {
		// Five TMS-high cycles reach Test-Logic-Reset from any state; the sixth, low, enters
		// Run-Test/Idle.
		tms("111110");
		clock(n);
	}

	public void clock(int n) {
		for (int i = 0; i < n; i++) cycle(false, false, false);
	}

	/* bits: the FPGA's instruction, most significant first */
	public void ir(String bits, boolean idle) {
		// From Run-Test/Idle or an Update state: Select-DR, Select-IR, Capture-IR, Shift-IR.
		// Bypassed devices get six ones.
		tms("1100");
		shift(bits, "111111", false, idle);
	}

	/* bits: the FPGA's data, most significant first; null stops in Shift-DR */
	public void dr(String bits, boolean idle) {
		// Select-DR, Capture-DR, Shift-DR. Each bypassed device adds one zero bit.
		tms("100");
		if (bits != null) shift(bits, "0", true, idle);
	}

	/* The chain device by device from position 0, each string last character first, the others in BYPASS */
	void shift(String bits, String bypass, boolean mask, boolean idle) {
		for (int p = 0; p < this.chainLength; p++) {
			String b = (p == this.chainPosition) ? bits : bypass;
			// Position 0 is shifted first, since the earliest bits end nearest TDO. The last
			// character, the least significant bit, goes first.
			for (int i = b.length() - 1; i >= 0; i--) cycle(false, b.charAt(i) == '1', mask && p == this.chainPosition);
		}
		// The last shifted bit raises TMS to leave for Exit1, so at least one bit must be shifted.
		// "1" then reaches Update, and "10" goes on to Run-Test/Idle.
		this.tms.set(this.length - 1);
		tms(idle ? "10" : "1");
	}

	public int length() {
		return this.length;
	}

	ByteBuffer toByteBuffer(BitSet bits) {
		// toByteArray drops trailing zero bytes; the copy restores the full length, e.g. 21 cycles
		// give 3 bytes.
		return ByteBuffer.wrap(Arrays.copyOf(bits.toByteArray(), (this.length + 7) / 8));
	}

	public ByteBuffer tmsToByteBuffer() {
		return toByteBuffer(this.tms);
	}

	public ByteBuffer tdiToByteBuffer() {
		return toByteBuffer(this.tdi);
	}

	public ByteBuffer tdoMaskToByteBuffer() {
		return toByteBuffer(this.tdoMask);
	}
}
