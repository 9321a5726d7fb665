/*
 * Checks that the account state survives a restart and that the email rule holds. The store set on
 * the account singleton, the user saved to the database and the non-guest flag in preferences must
 * all be read back after restartProcess clears static state and reruns the Application.
 * Utils.isValidEmail must accept a full address and reject one whose domain has no dot, one with
 * no @, the empty string and null.
 */
package com.ixverix.tnb;

import android.content.Context;

import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.UserDbUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The account state the jobs rest on: what the sign-in and store steps store comes back in a new
 * process, and the email rule the sign-up and contact forms use.
 */
public class AccountTest extends AppTest {

    @Test
    public void storeAndUserSurviveANewProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Fulfiller store = new Fulfiller();
        store.setId("7");
        store.setName("Corner Wines");
        IxverixAccount.getInstance(context).setCurrentFulfiller(store);
        UserBean user = new UserBean();
        user.setId("42");
        user.setEmail("ann@example.com");
        new UserDbUtils(context).saveUser(user);
        new IxverixPref(context).setIsGuest(false);

        // Drops every static singleton, so the account fetched below has to be rebuilt from
        // storage rather than held in memory.
        restartProcess();
        IxverixAccount account = IxverixAccount.getInstance(context);

        assertEquals("Corner Wines", account.getCurrentFulfiller().getName());
        assertEquals("ann@example.com", account.getCurrentUser().getEmail());
        // Expected here because a user was saved and the guest flag set to false before the
        // restart.
        assertTrue(account.isHasAccount());
    }

    @Test
    public void emailRule() {
        assertTrue(Utils.isValidEmail("ann@example.com"));
        assertFalse(Utils.isValidEmail("ann@example"));
        assertFalse(Utils.isValidEmail("ann.example.com"));
        assertFalse(Utils.isValidEmail(""));
        assertFalse(Utils.isValidEmail(null));
    }
}
