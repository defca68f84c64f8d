/*
 * Drives the XilinxDjtg panel with command strings against an opened JtagSmt1 device, and checks
 * the status text, the progress bar and the written configuration. Each test gets a fresh panel
 * from connect and sends commands through click. Load tests wait on the programming thread before
 * reading any result.
 */
package cbsw.adept.xilinx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cbsw.adept.JniAdeptDepp;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/* Through the stand-in set up in the pom: ADEPT_IDCODE, ADEPT_DNA, ADEPT_XADC, ADEPT_CFG */
public class XilinxDjtgTest {
	/**
	 * Both the status test and the missing-file test compare against this exact text.
	 */
	static final String STATUS = "DNA: 01a2b3c4d5e6f708, IDCODE: 13631093, Temp[C]=25.0, VCCint[V]=1.00, VCCaux[V]=1.80";
	XilinxDjtg x;

	/* A device lock left held blocks every later button */
	@Rule
	public Timeout timeout = Timeout.seconds(10);

	@Before
	public void connect() throws Exception {
		// open closes whatever device was open before, so every test starts from a freshly opened
		// device.
		JniAdeptDepp jniAdept = new JniAdeptDepp("JtagSmt1");
		jniAdept.open();
		this.x = new XilinxDjtg(1, 0);
		this.x.setConnectedDevice(jniAdept);
		this.x.makePanel();
	}

	/**
	 * Calls actionPerformed directly on the test thread, so the command runs outside the Swing
	 * event queue.
	 */
	void click(String command) {
		this.x.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
	}

	@Test
	public void status() {
		click("status");
		assertEquals(STATUS, this.x.statusTF.getText());
	}

	@Test
	public void spartan6Dna() {
		click("s6dna");
		assertEquals("DNA: 01a2b3c4d5e6f708", this.x.statusTF.getText());
	}

	@Test
	public void loadFpga() throws Exception {
		/* A short and a full last page: the bitstream, then the 30 zero bits that close it */
		for (int size : new int[] {101 * 128 + 40, 100 * 128}) {
			byte[] bin = new byte[size];
			// Seed 7 gives both sizes the same reproducible leading bytes.
			new Random(7).nextBytes(bin);
			File f = new File("target/test.bin");
			Files.write(f.toPath(), bin);
			this.x.prefs.put("bin.file-name", f.getAbsolutePath());
			click("load");
			// The load finishes on programThread, and joining first keeps the file and progress
			// bar from being read before they are complete.
			this.x.programThread.join();
			byte[] cfg = Files.readAllBytes(new File(System.getenv("ADEPT_CFG")).toPath());
			// copyOf pads with zeros, so the configuration must be the file followed by three zero
			// bytes.
			assertArrayEquals(Arrays.copyOf(bin, size + 3), cfg);
			assertEquals(100, this.x.progressBar.getValue());
		}
	}

	@Test
	public void loadMissingFileLeavesDeviceFree() throws Exception {
		this.x.prefs.put("bin.file-name", "target/missing.bin");
		click("load");
		this.x.programThread.join();
		assertEquals(0, this.x.progressBar.getValue());
		// A status command that still completes after the failed load shows the device was
		// released.
		click("status");
		assertEquals(STATUS, this.x.statusTF.getText());
	}

	@Test(expected = JniAdeptDepp.DeppException.class)
	public void openUnlistedDevice() throws Exception {
		// open throws DeppException whenever dmgrOpen returns false for the given name.
		new JniAdeptDepp("Nexys4").open();
	}
}
