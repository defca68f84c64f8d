/* Stand-in for Digilent's Adept djtg.h: only the functions that JniAdeptDepp.c uses. */
#ifndef DJTG_H
#define DJTG_H
#include "dmgr.h"

BOOL DjtgEnable(HIF hif);
BOOL DjtgDisable(HIF hif);
BOOL DjtgGetPortProperties(HIF hif, INT32 prtReq, DWORD *pdprp);
BOOL DjtgPutTmsTdiBits(HIF hif, BYTE *rgbSnd, BYTE *rgbRcv, DWORD cbitpair, BOOL fOverlap);
BOOL DjtgPutTdiBits(HIF hif, BOOL fTms, BYTE *rgbSnd, BYTE *rgbRcv, DWORD cbit, BOOL fOverlap);
BOOL DjtgPutTmsBits(HIF hif, BOOL fTdi, BYTE *rgbSnd, BYTE *rgbRcv, DWORD cbit, BOOL fOverlap);
BOOL DjtgClockTck(HIF hif, BOOL fTms, BOOL fTdi, DWORD cclk, BOOL fOverlap);

#endif
