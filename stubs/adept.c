/* Stand-in for Digilent's Adept runtime, its USB JTAG cable and one Xilinx FPGA on it, set up by the
 * environment: ADEPT_DEVICES (connected devices), ADEPT_IDCODE, ADEPT_DNA (57 bits), ADEPT_XADC (XADC
 * registers 0, 1, 2, ...) and ADEPT_CFG (the file that receives the configuration bitstream). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "dmgr.h"
#include "djtg.h"
#include "depp.h"

enum { TLR, RTI, SELDR, CAPDR, SHDR, EX1DR, PADR, EX2DR, UPDR, SELIR, CAPIR, SHIR, EX1IR, PAIR, EX2IR, UPIR };
enum { CFG_IN = 0x05, IDCODE = 0x09, JPROGRAM = 0x0b, JSTART = 0x0c, ISC_DNA = 0x17, S6_ISC_DNA = 0x30, FUSE_DNA = 0x32, XADC_DRP = 0x37 };

/* IEEE 1149.1: the next state on TMS 0 and on TMS 1 */
static const int next[16][2] = {
	{RTI, TLR}, {RTI, SELDR}, {CAPDR, SELIR}, {SHDR, EX1DR}, {SHDR, EX1DR}, {PADR, UPDR}, {PADR, EX2DR}, {SHDR, UPDR},
	{RTI, SELDR}, {CAPIR, TLR}, {SHIR, EX1IR}, {SHIR, EX1IR}, {PAIR, UPIR}, {PAIR, EX2IR}, {SHIR, UPIR}, {RTI, SELDR}
};

static int state = TLR, ir = IDCODE, irShift, drLength, cfgBits, cfgByte;
static unsigned long long dr, xadcWord;
static FILE *cfg;

/* The i-th comma-separated number of a setting, 0 when there is none */
static unsigned long long setting(const char *name, int i) {
	char *s = getenv(name);
	unsigned long long v = 0;
	for (; s && *s && i >= 0; i--) {
		v = strtoull(s, &s, 0);
		if (*s == ',') s++;
	}
	return i < 0 ? v : 0;
}

/* ADEPT_DNA bit-reversed, so that its most significant bit is shifted out first */
static unsigned long long dna(void) {
	unsigned long long d = setting("ADEPT_DNA", 0), r = 0;
	for (int i = 0; i < 57; i++) r |= (d >> i & 1) << (56 - i);
	return r;
}

static void capture(void) {
	switch (ir) {
	case IDCODE: drLength = 32; dr = setting("ADEPT_IDCODE", 0); break;
	case FUSE_DNA: drLength = 64; dr = dna(); break;
	case ISC_DNA: case S6_ISC_DNA: drLength = 57; dr = dna(); break;
	case XADC_DRP: drLength = 32; dr = xadcWord; break;
	default: drLength = 1; dr = 0;
	}
}

static void update(void) {
	if (ir == XADC_DRP && (dr >> 26 & 0xf) == 1)
		xadcWord = (dr & ~0xffffULL) | (setting("ADEPT_XADC", dr >> 16 & 0x3ff) & 0xffff);
}

static void updateIr(void) {
	ir = irShift;
	if ((ir == JPROGRAM || ir == JSTART) && cfg) {
		fclose(cfg);
		cfg = NULL;
	}
	if (ir == JPROGRAM && getenv("ADEPT_CFG")) cfg = fopen(getenv("ADEPT_CFG"), "wb");
	cfgBits = cfgByte = 0;
}

/* CFG_IN: bits packed into bytes, the first as the most significant */
static void configure(int tdi) {
	cfgByte = cfgByte << 1 | tdi;
	if (++cfgBits < 8) return;
	if (cfg) fputc(cfgByte, cfg);
	cfgBits = cfgByte = 0;
}

/* One TCK cycle; returns TDO */
static int tck(int tms, int tdi) {
	int tdo = 0;
	if (state == SHIR) {
		tdo = irShift & 1;
		irShift = irShift >> 1 | tdi << 5;
	}
	else if (state == SHDR && ir == CFG_IN) configure(tdi);
	else if (state == SHDR) {
		tdo = dr & 1;
		dr = dr >> 1 | (unsigned long long) tdi << (drLength - 1);
	}
	state = next[state][tms];
	if (state == TLR) ir = IDCODE;
	if (state == CAPIR) irShift = 1;
	if (state == UPIR) updateIr();
	if (state == CAPDR) capture();
	if (state == UPDR) update();
	return tdo;
}

static void receive(BYTE *rgbRcv, DWORD i, int tdo) {
	if (rgbRcv) rgbRcv[i / 8] = (rgbRcv[i / 8] & ~(1 << i % 8)) | tdo << i % 8;
}

/* The i-th name of ADEPT_DEVICES */
static BOOL device(int i, char *name) {
	char *s = getenv("ADEPT_DEVICES");
	for (; s && *s; i--) {
		size_t n = strcspn(s, ",");
		if (i == 0) {
			snprintf(name, 64, "%.*s", (int) n, s);
			return TRUE;
		}
		s += n + (s[n] == ',');
	}
	return FALSE;
}

BOOL DmgrEnumDevices(int *pcdvc) {
	char name[64];
	for (*pcdvc = 0; device(*pcdvc, name); ) ++*pcdvc;
	return TRUE;
}

BOOL DmgrGetDvc(int idvc, DVC *pdvc) {
	return device(idvc, pdvc->szName) && device(idvc, pdvc->szConn);
}

BOOL DmgrOpen(HIF *phif, char *szSel) {
	char name[64];
	for (int i = 0; device(i, name); i++) {
		if (strcmp(name, szSel) == 0) {
			*phif = i + 1;
			return TRUE;
		}
	}
	return FALSE;
}

BOOL DmgrClose(HIF hif) { return TRUE; }
BOOL DjtgEnable(HIF hif) { return TRUE; }
BOOL DjtgDisable(HIF hif) { return TRUE; }
BOOL DeppEnable(HIF hif) { return TRUE; }
BOOL DeppDisable(HIF hif) { return TRUE; }

BOOL DjtgGetPortProperties(HIF hif, INT32 prtReq, DWORD *pdprp) {
	*pdprp = 0;
	return TRUE;
}

/* Four TDI/TMS pairs a byte, TDI the low bit of a pair */
BOOL DjtgPutTmsTdiBits(HIF hif, BYTE *rgbSnd, BYTE *rgbRcv, DWORD cbitpair, BOOL fOverlap) {
	for (DWORD i = 0; i < cbitpair; i++) {
		int pair = rgbSnd[i / 4] >> (i % 4 * 2);
		receive(rgbRcv, i, tck(pair >> 1 & 1, pair & 1));
	}
	return TRUE;
}

BOOL DjtgPutTdiBits(HIF hif, BOOL fTms, BYTE *rgbSnd, BYTE *rgbRcv, DWORD cbit, BOOL fOverlap) {
	for (DWORD i = 0; i < cbit; i++) receive(rgbRcv, i, tck(fTms != 0, rgbSnd[i / 8] >> (i % 8) & 1));
	return TRUE;
}

BOOL DjtgPutTmsBits(HIF hif, BOOL fTdi, BYTE *rgbSnd, BYTE *rgbRcv, DWORD cbit, BOOL fOverlap) {
	for (DWORD i = 0; i < cbit; i++) receive(rgbRcv, i, tck(rgbSnd[i / 8] >> (i % 8) & 1, fTdi != 0));
	return TRUE;
}

BOOL DjtgClockTck(HIF hif, BOOL fTms, BOOL fTdi, DWORD cclk, BOOL fOverlap) {
	while (cclk--) tck(fTms != 0, fTdi != 0);
	return TRUE;
}
