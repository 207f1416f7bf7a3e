package com.norsarex.mobilewedgetest;

import android.view.View;

import jp.co.omronsoft.openwnn.EN.UserDictionaryToolsEditEN;
import jp.co.omronsoft.openwnn.UserDictionaryToolsList;

/**
 * This is a layout editor of EN user dictionary. (add,remove dictionary).
 * An initial display entry.
 */
public class MobileWedgeUserDictionaryToolsEditEN extends UserDictionaryToolsEditEN {
    /**
     * Constructor of class.
     */
    public MobileWedgeUserDictionaryToolsEditEN() {
        super();
    }

    /**
     * Constructor of class.
     * @param layoutNormal        painting layout(normal)
     * @param layoutLandscape    painting layout(landscape)
     */
    public MobileWedgeUserDictionaryToolsEditEN(View layoutNormal, View layoutLandscape) {
        super(layoutNormal, layoutLandscape);
    }

    /**
     * {@inheritDoc}
     * @see jp.co.omronsoft.openwnn.EN.UserDictionaryToolsEditEN#initialize()
     */
    @Override
    public void initialize() {
        // Both strings must match this app's package and the list class returned by
        // createUserDictionaryToolsList, so renaming either means updating them here. The
        // superclass version is not called.
        mListViewName = "com.norsarex.mobilewedgetest.MobileWedgeUserDictionaryToolsListEN";
        mPackageName = "com.norsarex.mobilewedgetest";
    }

    /**
     * {@inheritDoc}
     * @see jp.co.omronsoft.openwnn.EN.UserDictionaryToolsEditEN#createUserDictionaryToolsList()
     */
    @Override
    protected UserDictionaryToolsList createUserDictionaryToolsList() {
        return new MobileWedgeUserDictionaryToolsListEN();
    }
}
