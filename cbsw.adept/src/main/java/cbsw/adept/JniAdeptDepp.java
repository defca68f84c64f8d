package cbsw.adept;

import cbsw.TapBuilder;

import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** Java side of the Digilent Adept runtime: one open device, its JTAG (djtg) and EPP (depp) ports. */
public class JniAdeptDepp {
	static {
		// Runs once at class initialisation. The library must be on java.library.path, or
		// UnsatisfiedLinkError follows.
		System.loadLibrary("JniAdeptDepp");
	}

	/* Shared by every user of the device */
	static final ReentrantLock deviceLock = new ReentrantLock();

	/**
	 * The ports are static, so they act on whichever device was opened last.
	 */
	public static final Djtg djtg = new Djtg();
	public static final Depp depp = new Depp();

	final String device;

	public JniAdeptDepp(String device) {
		this.device = device;
	}

	/* Closes the device opened before, opens this one by name or connection */
	public void open() throws DeppException {
		if (!dmgrOpen(this.device)) throw new DeppException("Cannot open device " + this.device);
	}

	/**
	 * The lock is reentrant: each lock() needs a matching unlock() on the same thread. unlock()
	 * from a thread not holding it throws IllegalMonitorStateException.
	 */
	public void lock() {
		deviceLock.lock();
	}

	public void unlock() {
		deviceLock.unlock();
	}

	static native boolean dmgrOpen(String device);

	static native String[] devices();

	/* {name, connection} of the device chosen, null when none is connected or none chosen */
	public static String[] selectConnectedDevice() {
		String[] d = devices();
		// devices() returns a flat list of name and connection pairs, e.g. {"A", "USB1", "B",
		// "USB2"} gives names {A, B}.
		if (d.length == 0) return null;
		String[] names = new String[d.length / 2];
		for (int i = 0; i < names.length; i++) names[i] = d[2 * i];
		Object x = JOptionPane.showInputDialog(null, "Connected devices", "Select device",
				JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		// A cancelled dialog returns null, which indexOf reports as -1.
		int i = Arrays.asList(names).indexOf(x);
		return (i < 0) ? null : new String[] { d[2 * i], d[2 * i + 1] };
	}

	public static void addMenuItems(JMenu jm) {
		JMenuItem jmi = new JMenuItem("Select device...");
		jmi.addActionListener((e) -> {
			String[] x = selectConnectedDevice();
			try {
				if (x != null) new JniAdeptDepp(x[1]).open();
			}
			catch (DeppException ex) {
				JOptionPane.showMessageDialog(null, ex.getDescription());
			}
		});
		jm.add(jmi);
	}

	public static class DeppException extends Exception {
		public DeppException(String description) {
			super(description);
		}

		public String getDescription() {
			return getMessage();
		}
	}

	public static class Djtg {
		public native boolean enable();

		public native boolean disable();

		public native int getProperties(int port);

		public native void clock(boolean tms, boolean tdi, int count);

		/* Arrays shorter than their bit count are zero-padded */
		public native void putTdi(int bits, byte[] tdi, boolean tms);

		public native void putTms(int bits, byte[] tms, boolean tdi);

		native byte[] putTmsTdi(byte[] pairs, int count, boolean readTdo);

		/* The tap's cycles as TDI/TMS pairs, four a byte; the TDO bits when readTdo, else null */
		public byte[] packAndGo(TapBuilder tap, boolean readTdo) {
			BitSet tms = BitSet.valueOf(tap.tmsToByteBuffer()), tdi = BitSet.valueOf(tap.tdiToByteBuffer());
			byte[] pairs = new byte[(tap.length() + 3) / 4];
			for (int i = 0; i < tap.length(); i++) {
				// Each cycle takes two bits: TDI low, TMS above it. For example, cycle 5 with TMS
				// high and TDI low sets 0x08 in byte 1, and 10 cycles need 3 bytes.
				pairs[i / 4] |= ((tdi.get(i) ? 1 : 0) | (tms.get(i) ? 2 : 0)) << (i % 4 * 2);
			}
			return putTmsTdi(pairs, tap.length(), readTdo);
		}
	}

	public static class Depp {
		public native boolean enable();

		public native boolean disable();
	}
}
