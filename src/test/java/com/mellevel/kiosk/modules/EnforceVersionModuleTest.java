/*
 * Tests that EnforceVersionModule stores the enforced version and its dates, and that
 * EnforceVersionUtil decides whether to show an update dialog. The enforced version 1.0.1 with a
 * past start shows a dialog, which stays cancelable until dateDisabled has passed. A future start,
 * or the enforced version 1.0.0, shows none.
 */
package com.mellevel.kiosk.modules;

import android.app.AlertDialog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.mellevel.kiosk.utils.EnforceVersionUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EnforceVersionModuleTest extends ModuleTestBase {

    /**
     * Builds the map JavaScript would send and stores it through setEnforceVersion.
     */
    private void enforce(String version, String dateStart, String dateDisabled) {
        WritableMap body = Arguments.createMap();
        body.putString("enforcedAppVersion", version);
        body.putString("dateStart", dateStart);
        body.putString("dateDisabled", dateDisabled);
        ((EnforceVersionModule) module("EnforceVersionModule")).setEnforceVersion(body);
    }

    @Test
    public void enforcedVersionAndItsDateAreKept() {
        EnforceVersionModule enforceVersion = module("EnforceVersionModule");
        enforce("2.5.0", "2026-01-01T00:00:00", "2027-06-30T00:00:00");
        enforceVersion.setEnforceVersionDate("2026-12-17");
        ReadableMap stored = enforceVersion.getEnforceVersion();
        assertEquals("2.5.0", stored.getString("enforcedAppVersion"));
        assertEquals("2027-06-30T00:00:00", stored.getString("dateDisabled"));
        assertEquals("2026-12-17", enforceVersion.getEnforceVersionDate());
    }

    @Test
    public void newerEnforcedVersionShowsTheUpdateMessage() {
        // The start lies far in the past and the disabled date far ahead, so the dialog shows and
        // can still be cancelled.
        enforce("1.0.1", "2000-01-01", "2999-01-01");
        EnforceVersionUtil.handleShowUpdateMessage(activity);
        // idle is called before looking, so a dialog posted to the main thread is in place.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void pastTheDisabledDateTheMessageStays() {
        // With the disabled date already past, the dialog becomes non-cancelable.
        enforce("1.0.1", "2000-01-01", "2001-01-01");
        EnforceVersionUtil.handleShowUpdateMessage(activity);
        idle();
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void noMessageBeforeTheStartOrForAnInstalledVersion() {
        // The first call has a future start and the second enforces 1.0.0, so neither may show a
        // dialog.
        enforce("1.0.1", "2999-01-01", "2999-06-01");
        EnforceVersionUtil.handleShowUpdateMessage(activity);
        enforce("1.0.0", "2000-01-01", "2999-06-01");
        EnforceVersionUtil.handleShowUpdateMessage(activity);
        idle();
        // getLatestAlertDialog stays null only if no AlertDialog was shown at all during the test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
