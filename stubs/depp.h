/* Stand-in for Digilent's Adept depp.h: only the functions that JniAdeptDepp.c uses. */
#ifndef DEPP_H
#define DEPP_H
#include "dmgr.h"

BOOL DeppEnable(HIF hif);
BOOL DeppDisable(HIF hif);

#endif
