/* Stand-in for Digilent's Adept dmgr.h: only the types and functions that JniAdeptDepp.c uses. */
#ifndef DMGR_H
#define DMGR_H

typedef int BOOL;
typedef unsigned char BYTE;
typedef unsigned int DWORD;
typedef int INT32;
typedef unsigned int HIF;
#define TRUE 1
#define FALSE 0

typedef struct {
	char szName[64];
	char szConn[261];
} DVC;

BOOL DmgrEnumDevices(int *pcdvc);
BOOL DmgrGetDvc(int idvc, DVC *pdvc);
BOOL DmgrOpen(HIF *phif, char *szSel);
BOOL DmgrClose(HIF hif);

#endif
