/*
 * Checks TapBuilder's TMS, TDI and TDO-mask bits, cycle by cycle, for a single FPGA and for an
 * FPGA behind one bypassed device.
 */
package cbsw;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.BitSet;

import org.junit.Test;

public class TapBuilderTest {
	/* Cycle 0 first */
	static String bits(TapBuilder tap, ByteBuffer b) {
		BitSet s = BitSet.valueOf(b);
		StringBuilder sb = new StringBuilder();
		// Only tap.length() bits are read, so padding in the last byte never shows.
		for (int i = 0; i < tap.length(); i++) sb.append(s.get(i) ? '1' : '0');
		return sb.toString();
	}

	@Test
	public void oneDeviceSequence() {
		TapBuilder tap = new TapBuilder(1, 0);
		tap.rti(0);
		tap.ir("001001", false);
		tap.dr("1010", true);
		assertEquals("111110" + "1100" + "0000011" + "100" + "000110", bits(tap, tap.tmsToByteBuffer()));
		assertEquals("000000" + "0000" + "1001000" + "000" + "010100", bits(tap, tap.tdiToByteBuffer()));
		assertEquals("000000" + "0000" + "0000000" + "000" + "111100", bits(tap, tap.tdoMaskToByteBuffer()));
	}

	@Test
	public void bypassedDeviceBeforeFpga() {
		TapBuilder tap = new TapBuilder(2, 1);
		tap.rti(0);
		// clear drops the reset cycles, so the expected strings begin at ir's 1100.
		tap.clear();
		tap.ir("001001", true);
		tap.dr("11", false);
		assertEquals("1100" + "00000000000110" + "100" + "0011", bits(tap, tap.tmsToByteBuffer()));
		// Device 0 shifts its bypass 111111, then the FPGA gets 001001 last character first as
		// 100100, then 00 for the exit cycles.
		assertEquals("0000" + "11111110010000" + "000" + "0110", bits(tap, tap.tdiToByteBuffer()));
		assertEquals("0000" + "00000000000000" + "000" + "0110", bits(tap, tap.tdoMaskToByteBuffer()));
	}
}
