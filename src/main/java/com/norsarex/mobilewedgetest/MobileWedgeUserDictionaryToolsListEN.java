package com.norsarex.mobilewedgetest;

import jp.co.omronsoft.openwnn.UserDictionaryToolsList;

/**
 * This is the EN user dictionary's word list, opened by MobileWedgeUserDictionaryToolsEditEN.
 */
public class MobileWedgeUserDictionaryToolsListEN extends UserDictionaryToolsList {
}
