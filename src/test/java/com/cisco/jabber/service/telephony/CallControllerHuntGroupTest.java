package com.cisco.jabber.service.telephony;

import static org.junit.Assert.assertEquals;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceHuntGroupState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * G11: logging in to the hunt group from the switch's controller.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerHuntGroupTest {

    @Test
    public void toggleLogsTheDeviceIntoTheHuntGroup() {
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.setHuntGroup(true, false);
        CallsWorld.idle();
        CallController controller = JcfServiceManager.getInstance().getTelephonyServices().getCallController();

        controller.toggleHuntGroupLogin();
        CallsWorld.idle();
        assertEquals(TelephonyDeviceHuntGroupState.LoggedIn,
                SFHelper.getTelephonyService().getSelectedDevice().getHuntGroupState());
        assertEquals(TelephonyDeviceHuntGroupState.LoggedIn, controller.getHuntGroupState());
    }
}
