// Stand-in for the device vendor's framework class of this name (not on a stock device): members the app's reflection helpers call, neutral answers.
package com.samsung.android.knox.container;

public class AuthenticationConfig {
}
