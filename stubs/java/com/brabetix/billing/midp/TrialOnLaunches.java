// Stand-in for the billing SDK's trial check, which no registry serves. It counts the launches
// for real, one record each in a record store of the suite, and ends the trial once
// MasUrl.MAS_EXPIRATION_LAUNCHES launches are counted.
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {
    private static final String LAUNCHES_STORE = "MasTrialLaunches";

    /**
     * Shows MasUrl.DISPLAY_MESSAGE and returns true once the trial's launches are used up; a
     * count that cannot be read ends the trial too.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int launches;
        try {
            RecordStore store = RecordStore.openRecordStore(LAUNCHES_STORE, true);
            launches = store.getNumRecords();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            launches = MasUrl.MAS_EXPIRATION_LAUNCHES;
        }
        if (launches < MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Alert expired = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, null);
        expired.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(expired);
        return true;
    }

    /** Counts this launch. */
    public static void setIsCheckedExpiration() {
        try {
            RecordStore store = RecordStore.openRecordStore(LAUNCHES_STORE, true);
            store.addRecord(new byte[0], 0, 0);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
