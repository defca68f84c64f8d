/*
 * Builds a Swing panel that drives one device on a JTAG chain through the Adept DJTG interface,
 * reading its IDCODE, DNA and XADC values and loading a bitstream file. Each operation clears the
 * shared TapBuilder, queues IR and DR shifts, and sends them with packAndGo; the captured bytes go
 * into tdi, and unpackData pulls the bits at TDO-mask positions out of it. Button handlers take
 * the adapter lock, switch from DEPP to DJTG, and switch back before unlocking. Programming runs
 * on its own thread, streaming bit-reversed 128-byte pages with putTdi and then issuing the start
 * sequence.
 */
package cbsw.adept.xilinx;

import cbsw.TapBuilder;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;
import cbsw.gui.GuiPreferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Xilinx XADC readout and FPGA programming via the Digilent JTAG. */
public class XilinxDjtg implements ActionListener {
	Preferences prefs;
	JniAdeptDepp jniAdept;
	int chainPosition;
	
	ProgramThread programThread;
	
	TapBuilder tap;
	JTextField statusTF, binTF;
	
	/**
	 * Bytes returned by the last packAndGo(tap, true); unpackData reads this, so it must be set
	 * right before that call.
	 */
	byte[] tdi;
	
	final int txPages = 1;
	final int txPageSize = 128;
	
	JProgressBar progressBar;
	
	/**
	 * Table that reverses the bit order of a byte, indexed by its unsigned value, filled in init
	 * and used by program().
	 */
	byte[] swap;

	/**
	 * init runs before the TapBuilder is built; chainPosition also names the panel.
	 */
	public XilinxDjtg(int chainLength, int chainPosition) {
		init();

		this.chainPosition = chainPosition;
		
		this.tap = new TapBuilder(chainLength, chainPosition);		 
	}
	
	public void init() {
		/* NB: This does "node" versus "." */
		this.prefs = Preferences.userNodeForPackage(XilinxDjtg.class).node("XilinxDjtg");
		

		// Each entry shifts in the low bits of i one at a time, reversing the byte: for i=3, two
		// steps give 0x03 and six more shifts give 0xc0.
		swap = new byte[256];	
		/* swap[] = {0x00, 0x80, 0x40, 0xc0, 0x20, ... */
		for (int i=0; i<256; i++) {
			int x = i;
			for (int j=0; j<8; j++) {
				swap[i] <<= 1;
				swap[i] = (byte) (swap[i] | (x & 0x01));
				x >>= 1;
			}
		}
	}	
	
	public void setConnectedDevice(JniAdeptDepp jniAdept) {
		this.jniAdept = jniAdept;
	}
	
	/* Dialog */
	public void setConnectedDevice() {
		// Index 1 of the result is the device name to open; with fewer than two entries the
		// process exits.
		String[] x = JniAdeptDepp.selectConnectedDevice();
		
		if (x == null || x.length < 2) {
			System.out.println("No connected device found. Exiting...");
			System.exit(0);
		}
		System.out.println("Connecting to " + x[1]);
		jniAdept = new JniAdeptDepp(x[1]);
		
		// A failed open or enable is only printed, so jniAdept is still set afterwards.
		try {
			jniAdept.open();
			JniAdeptDepp.djtg.enable();
		}
		catch (JniAdeptDepp.DeppException e) {
			System.err.println("XilinxDjtg.main(): Depp exception. " + e.getDescription());
		}
	}
	
	public GuiJPanel makePanel() {
		JButton jb;
		
		GuiJPanel xpanel = new GuiJPanel(this.prefs, "");
		xpanel.setName("FPGA." + this.chainPosition);
		xpanel.setBorder(BorderFactory.createTitledBorder("FPGA." + this.chainPosition));
		xpanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.VERTICAL;
        gc.anchor = GridBagConstraints.CENTER;
        gc.insets = new Insets(1, 1, 1, 1);
        gc.weightx = 1;
        gc.weighty = 1;
		// This second fill setting replaces VERTICAL, so every cell stretches both ways.
		gc.fill = GridBagConstraints.BOTH;
		
		/* Row 1: Load FPGA, Choose */
		jb = new JButton("Load FPGA");
		jb.addActionListener(this);
		jb.setActionCommand("load");
		gc.gridwidth  = 1;
		xpanel.add(jb, gc);
		
		jb = new JButton("Choose file");
		jb.addActionListener(this);
		jb.setActionCommand("choose");
		gc.gridwidth  = 1;
		xpanel.add(jb, gc);
	
		/* Choose file */
		binTF = new JTextField(prefs.get("bin.file-name", "pdmdb.bin"));
		binTF.setEditable(false);
		// REMAINDER closes the grid row, so the next component starts a new row.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		xpanel.add(binTF, gc);

		jb = new JButton("S6 DNA");
		jb.addActionListener(this);
		jb.setActionCommand("s6dna");
		gc.gridwidth  = 1;
		xpanel.add(jb, gc);
		
		/* Status */
		jb = new JButton("Status");
		jb.addActionListener(this);
		jb.setActionCommand("status");
		gc.gridwidth  = 1;
		xpanel.add(jb, gc);
		statusTF = new JTextField(10);
		statusTF.setEditable(false);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		xpanel.add(statusTF, gc);
	
		/* Advanced (created but not added to the panel) */
		jb = new JButton("JSHUTDOWN");
		jb.addActionListener((e) -> { this.jshutdown(); });
		gc.gridwidth  = 1;
		
		jb = new JButton("JSTART");
		jb.addActionListener((e) -> { this.jstart(); });
		gc.gridwidth  = 1;
		
		jb = new JButton("TLR");
		jb.addActionListener((e) -> { this.tlr(); });
		gc.gridwidth  = 1;
		
		jb = new JButton("RTI");
		jb.addActionListener((e) -> { this.rti(); });
		gc.gridwidth  = 1;
		

		/* Progress */
		progressBar = new JProgressBar(0, 100);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		xpanel.add(progressBar, gc);
	
		return xpanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent a) {		
		String s = a.getActionCommand();
		
		if (s.equals("status")) {
			// Lock, DEPP off and DJTG on, in this order, and the reverse at the end of the branch,
			// keep DJTG access exclusive while the shifts run.
			this.jniAdept.lock();
			JniAdeptDepp.depp.disable();
			JniAdeptDepp.djtg.enable();
			
			System.err.println(JniAdeptDepp.djtg.getProperties(0));
			
			int idcode = this.idcode();
			// Only when the IDCODE differs from this value does it also read XADC temperature,
			// VCCINT, VCCAUX and DNA; otherwise only the IDCODE is shown.
			if (idcode != 0x0402e093) {
				double temp =   this.xadcTemperature();
				double vccint =   this.xadcVoltage(1);
				double vccaux =   this.xadcVoltage(2);
				String dna = this.dna();
				statusTF.setText(String.format("DNA: %s, IDCODE: %08x, Temp[C]=%3.1f, VCCint[V]=%4.2f, VCCaux[V]=%4.2f", dna, idcode, temp, vccint, vccaux));
			}
			else {
				statusTF.setText(String.format("IDCODE: %08x", idcode));
			}
			
			JniAdeptDepp.djtg.disable();
			JniAdeptDepp.depp.enable();
			this.jniAdept.unlock();
		}
		else if (s.equals("s6dna")) {
			this.jniAdept.lock();
			JniAdeptDepp.depp.disable();
			JniAdeptDepp.djtg.enable();
					
			String dna = this.s6dna();
			statusTF.setText(String.format("DNA: %s", dna));
			
			JniAdeptDepp.djtg.disable();
			JniAdeptDepp.depp.enable();
			this.jniAdept.unlock();	
		}
		else if (s.equals("choose")) {
			 JFileChooser bc = new JFileChooser(prefs.get("bin.dir", "."));
			 bc.setFileFilter(new FileNameExtensionFilter("FPGA bin files (BIN)", "bin"));
			
			 int returnValue = bc.showOpenDialog(null);
	        if (returnValue != JFileChooser.APPROVE_OPTION) return;

	        if (!bc.getSelectedFile().isFile()) return;
	        // The directory is saved so the next chooser opens there, and the full path is saved
	        // because program() reads the file from it.
	        prefs.put("bin.dir",       bc.getSelectedFile().getParent());
	        prefs.put("bin.file-name", bc.getSelectedFile().getAbsolutePath());
	        binTF.setText(prefs.get("bin.file-name", "pdmdb.bin"));
		}
		else if (s.equals("load")) {
			// program() runs on a separate thread so the event thread is not held while pages are
			// sent.
			programThread = new ProgramThread();
			programThread.start();
		}
	}
	
	/** Unpack TDO values using TDO mask. Does not account for the bit order. */
	public byte[] unpackData() {
		
		// Gives null when nothing is queued; callers that copy a fixed range from the result
		// depend on a queued shift.
		if (this.tap.length() < 1) return null; 
		
		/* Unpack TDO */
		BitSet tdom = BitSet.valueOf(tap.tdoMaskToByteBuffer());

		BitSet tdi = BitSet.valueOf(this.tdi);
		// Keeps only the captured bits that the TDO mask marks as belonging to this device.
		tdi.and(tdom);

		/* This gives the right answer--but is not efficient. ;-) */
		IntStream sx = tdi.stream();
		BitSet sy = new BitSet();

		int startBit = tdom.nextSetBit(0);	
		// Shifts every kept bit down so that the first mask position becomes bit 0; toByteArray
		// drops trailing zero bytes, and the callers' copyOfRange pads the result back with zeros.
		sx.forEach(x -> sy.set(x-startBit));
		
		return sy.toByteArray();
	}
	
	/* Needs verification. */
	public short xadc(int chan) {
		tap.clear();

		tap.rti(0);
		
		tap.ir("110111", false);
		
		/* 10-bit channel address, padded via a leading marker bit */
		String a = Integer.toString(chan & 0x3ff | 0x400, 2).substring(1,11);
		tap.dr("000001" + a + "0000000000000000", true);
		
		// The first shift's output is dropped; the sample is taken from the capture of the second,
		// identical shift.
		JniAdeptDepp.djtg.packAndGo(tap, false);
		this.tdi = JniAdeptDepp.djtg.packAndGo(tap, true);
		
		ByteBuffer y = ByteBuffer.wrap(Arrays.copyOfRange(unpackData(), 0, 2));
		y.order(ByteOrder.LITTLE_ENDIAN);

		// The masked 12 bits are the sample from the top of the little-endian 16-bit word; the
		// mask also strips the sign that promotion of the short brings in.
		return (short) ((y.getShort(0) >>> 4) & 0x0fff);
	}
	
	public double xadcTemperature() {
		short x = this.xadc(0);
		// For example, a sample of 2400 gives 2400*503.975/4096 = 295.30, minus 273.15, so about
		// 22.1 C.
		return (x * 503.975)/(1 << 12) - 273.15;  /* data sheet */
	}
	
	public double xadcVoltage(int chan) {
		short x = this.xadc(chan);		
		// With a 3 V full scale, a sample of 1365 gives 1365*3/4096, about 1.00 V.
		return (x * 3.0)/(1 << 12); /* data sheet */ 
	}
	
	public int idcode() {
		tap.clear();
	
		tap.rti(0);
		
		tap.ir("001001", false);
		
		tap.dr("00000000000000000000000000000000", true);
		
		this.tdi = JniAdeptDepp.djtg.packAndGo(tap, true);
		
		// The first four unpacked bytes, read little-endian, form the 32-bit IDCODE.
		ByteBuffer y = ByteBuffer.wrap(Arrays.copyOfRange(unpackData(), 0, 4));
		y.order(ByteOrder.LITTLE_ENDIAN);
		
		return y.getInt();
	}
	
	/** Basic Series 7 DNA readout. 
	 * @return Hex expansion of 57-bit DNA
	 */
	public String dna() {
		byte[] b;
		
		fuseDnaSeries7();
	
		this.tdi = JniAdeptDepp.djtg.packAndGo(tap, true);
		b = unpackData();
		if (b == null) return "Unknown";
		BitSet ts = BitSet.valueOf(b);
		
		/* Bit reverse */
		BitSet ys = new BitSet();
		// Reverses the 57 captured bits so that bit 56 becomes bit 0.
		for (int i=0; i<57; i++) {
			if (ts.get(56-i)) ys.set(i);
		}
		
		// Padding to 8 bytes and inserting each at the front prints the most significant byte
		// first, so the result is always 16 hex digits.
		byte[] yb = Arrays.copyOfRange(ys.toByteArray(), 0, 8);
		StringBuffer sb = new StringBuffer("");
		for(byte x : yb) {
			sb.insert(0, String.format("%1$02x", x & 0xff));
		}
		
		return sb.toString();
	}	
	
	/** Basic Spartan 6 DNA readout. 
	 * @return Hex expansion of 57-bit DNA
	 */
	public String s6dna() {
		byte[] b;
		
		// JSHUTDOWN is only queued here and is then replaced by the clear in iscDnaSpartan6, so
		// only the DNA sequence is sent.
		jshutdown();
		iscDnaSpartan6();
		this.tdi = JniAdeptDepp.djtg.packAndGo(tap, true);

		b = unpackData();
		if (b == null) return "Unknown";
		BitSet ts = BitSet.valueOf(b);
		
		/* Bit reverse */
		BitSet ys = new BitSet();
		for (int i=0; i<57; i++) {
			if (ts.get(56-i)) ys.set(i);
		}
		
		byte[] yb = Arrays.copyOfRange(ys.toByteArray(), 0, 8);
		StringBuffer sb = new StringBuffer("");
		for(byte x : yb) {
			sb.insert(0, String.format("%1$02x", x & 0xff));
		}
		
		return sb.toString();
	}	
	
	/**
	 * Queues the shifts only; the caller sends them and reads the 64-bit DR capture.
	 */
	public void fuseDnaSeries7() {
		tap.clear();

		tap.rti(0);
		
		tap.ir("110010", true);
		
		tap.dr("0000000000000000000000000000000000000000000000000000000000000000", true);
	}
	
	public void iscDnaSeries7() {
		tap.clear();
		
		tap.rti(0);
		
		tap.ir("010000", true);
		
		tap.ir("010111", false);
		
		tap.dr("000000000000000000000000000000000000000000000000000000000", true);
		
		tap.ir("010110", true);
	}
	
	public void iscDnaSpartan6() {
		tap.clear();
		
		tap.rti(0);
				
		tap.ir("010000", true);
		
		tap.ir("110000", false);
		
		tap.dr("000000000000000000000000000000000000000000000000000000000", true);
		
		tap.ir("010110", true);
	}

	public void jstart() {
		tap.clear();

		tap.rti(0);

		tap.ir("001100", true);
		
		JniAdeptDepp.djtg.packAndGo(tap, false);
		// Two thousand clocks with TMS low follow the JSTART instruction.
		JniAdeptDepp.djtg.clock(false, false, 2000);
		System.out.println("jstart(): Done.");
				
	}
	
	public void tlr() {
		/* Reset to TLR via TMS */
		JniAdeptDepp.djtg.clock(true, false, 16);
		System.out.println("tlr(): Done.");		
	}
	
	public void rti() {
		tlr();
		// One clock with TMS low moves the TAP from Test-Logic-Reset to Run-Test/Idle.
		JniAdeptDepp.djtg.clock(false, false, 1);
		System.out.println("rti(): Done.");		
	}
	
	public void jshutdown() {
		tap.clear();

		tap.rti(0);
		
		tap.ir("001101", true);
		
		// The 32 clocks are queued in tap after the instruction and go out with the same
		// packAndGo.
		tap.clock(32);
		
		JniAdeptDepp.djtg.packAndGo(tap, false);
		
		System.out.println("jshutdown(): Done.");
	}
	
	public void jprogram() {
		tap.clear();

		tap.rti(0);
		
		tap.ir("001011", true);
		
		JniAdeptDepp.djtg.packAndGo(tap, false);

		System.out.println("jprogram(): Done.");
	}
	
	public class ProgramThread extends Thread {
	    @Override
	    public void run() {
	      	program();
	    }
	}
	
	
	/** Program the Xilinx FPGA via the Digilent Jtag. */
	public void program() {
		this.progressBar.setValue(0);
		
		/* Open bin file */
		File f = new File(prefs.get("bin.file-name", "pdmdb.bin"));
		InputStream is = null;
		try {
			is = Files.newInputStream(f.toPath());
		} catch (IOException e) { System.err.println("program(): " + e); return; }
		// Counts whole 128-byte pages for the progress bar; a trailing partial page is not
		// counted.
		int nPages = (int)f.length()/this.txPageSize;
		
		this.jniAdept.lock();
		JniAdeptDepp.depp.disable();
		JniAdeptDepp.djtg.enable();
	
		/* JPROGRAM */
		jprogram();
		
		/* Prime FPGA */
		tap.clear();
		
		// A DR shift with null data and no capture is queued after the instruction and sent before
		// the file data.
		tap.ir("000101", false);
		
		tap.dr(null, false);
		
		JniAdeptDepp.djtg.packAndGo(tap, false);

		int len;
		
		int np = 0;
		byte[] xb = new byte[this.txPageSize];
		byte[] ypb = new byte[this.txPageSize];
		boolean read = false;
				
		try (InputStream bin = is) {
			do {
				len = bin.read(xb);
				// A read of zero or fewer bytes ends the loop with nothing sent for that pass.
				if (len <= 0) break;
				/* Bit-reverse each byte */
				for (int i=0; i<len; i++) {
					// Maps the signed byte to 0..255 so it can index swap.
					int xi = (xb[i] >=0)? xb[i] : (256 + xb[i]);
					ypb[i] = swap[xi];
				}
							
				np++;
				if ((np % this.txPages) == 0) {
					// Because txPages is 1, every page is sent, using len*8 bits so a short last
					// page sends only what was read.
					JniAdeptDepp.djtg.putTdi(len * 8, ypb, false);
					
					// Progress is updated every 100 pages: with 2000 pages, page 100 sets 5.
					if ((np % 100) == 0) this.progressBar.setValue(100*np/nPages);
				}
			} while (len == this.txPageSize);
			read = true;
		}
		catch (IOException e) { System.err.println("program(): " + e); } 

		// The TMS sequence and JSTART are sent only when the file was read through; tlr and
		// releasing the lock happen on both paths.
		if (read) {
			JniAdeptDepp.djtg.putTms(128, new byte[] {0,0,0,96}, false);
			jstart();
		}
		tlr();
		
		JniAdeptDepp.djtg.disable();
		JniAdeptDepp.depp.enable();
		this.jniAdept.unlock();
		if (!read) return;
		 
		this.progressBar.setValue(100);

		System.out.println("program(): Done.");
	}

	  ActionListener exitListener = new ActionListener() {
		  @Override
		  public void actionPerformed(ActionEvent e) {
			  // Any Exit selection ends the whole process.
			  System.exit(0);
		  }
	  };
	  
	  public JMenu makeMainMenu(String menuName) {
		  JMenu jm = new JMenu(menuName);
		  
		  JniAdeptDepp.addMenuItems(jm);
		  GuiPreferences.addMenuItems(jm);
		  jm.addSeparator();
		  
		  JMenuItem jmi = new JMenuItem("Exit"); jmi.addActionListener(exitListener); jm.add(jmi); 
		  return jm;
	  }
	  
	public static void main(String[] args) {
		try {
		    // Waits one second before the look and feel and the device dialog are set up.
		    Thread.sleep(1000);
		} catch (InterruptedException e ) {
		    System.err.println("Warning: " + e.getMessage());
		}
		
		String laf = UIManager.getCrossPlatformLookAndFeelClassName();
		try {
		    UIManager.setLookAndFeel(laf);
		} catch (UnsupportedLookAndFeelException exc) {
		    System.err.println("Warning: UnsupportedLookAndFeel: " + laf);
		} catch (Exception exc) {
		    System.err.println("Error loading " + laf + ": " + exc);
		}
		
	    UIManager.put("Button.background", 	   new Color( 220, 220, 220 ));
	    UIManager.put("TextField.background",  new Color( 240, 240, 240 ));
	    UIManager.put("TextArea.background",   new Color( 240, 240, 240 ));
	    UIManager.put("Table.background",      new Color( 240, 240, 240 ));
	    
		// Chain length 1 and position 0 treat the device as the only one on the chain.
		XilinxDjtg x = new XilinxDjtg(1,0);
		x.setConnectedDevice();
		JFrame jf = GuiJPanel.makeFrame(x.makePanel(), "XilinxDjtg");
		jf.getJMenuBar().add(x.makeMainMenu("Main"));
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.pack();
		jf.setVisible(true);
	}
}
