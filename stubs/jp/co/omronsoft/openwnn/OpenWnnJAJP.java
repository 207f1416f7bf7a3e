/*
 * Stand-in for OpenWnn's Japanese input method, an outside library that no package registry
 * serves. It is only the InputMethodService that MobileWedgeIMEService extends; OpenWnn's
 * keyboards and conversion are not rebuilt here.
 */
package jp.co.omronsoft.openwnn;

import android.inputmethodservice.InputMethodService;

/**
 * Empty body, so every InputMethodService callback keeps the framework's default.
 */
public class OpenWnnJAJP extends InputMethodService {
}
