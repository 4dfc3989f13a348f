// Stand-in for the device vendor's framework interface of this name (not on a stock device): members the app's reflection helpers call.
package com.samsung.android.knox;

public interface SemIRCPCallback {
}
