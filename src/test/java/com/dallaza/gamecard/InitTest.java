/*
 * Checks GameCardSdk's init entry points: every test starts from a cleared singleton and asserts
 * the RuntimeException message that ends the call. A refused init leaves getOptions null, so a
 * failed init keeps no partial state.
 */
package com.dallaza.gamecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.dallaza.gamecard.impl.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Init reads the credentials and always meets the licence check, which refuses here. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    private Application app;

    @Before
    public void freshSdk() throws Exception {
        app = SdkTestSupport.app();
        // Clearing the static instance field by reflection makes getInstance build a new object in
        // each test, so an earlier test's init cannot leak in.
        SdkTestSupport.setField(GameCardSdk.class, null, "instance", null);
    }

    @Test
    public void initWithCredentialsIsRefusedByTheLicenceCheck() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> GameCardSdk.getInstance().init(app, "any-client", "any-key"));
        assertEquals("Invalid client ID or api key.", e.getMessage());
        assertNull(GameCardSdk.getInstance().getOptions());
    }

    @Test
    public void initWithoutMetaDataOrSavedCredentialsFails() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> GameCardSdk.getInstance().init(app));
        assertEquals("gameCardClientId and/or gameCardApiKey are not found in AndroidManifest.xml", e.getMessage());
    }

    @Test
    public void initReadsMetaDataCredentialsAndReachesTheLicenceCheck() {
        // Once the credentials are in the meta-data, the manifest error is passed and the call
        // reaches the same refusal as the explicit form.
        SdkTestSupport.putCredentialsMetaData(app);
        RuntimeException e = assertThrows(RuntimeException.class, () -> GameCardSdk.getInstance().init(app));
        assertEquals("Invalid client ID or api key.", e.getMessage());
    }
}
