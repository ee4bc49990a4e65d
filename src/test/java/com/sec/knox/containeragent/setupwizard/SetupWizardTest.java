package com.sec.knox.containeragent.setupwizard;

import static org.junit.Assert.assertEquals;

import com.sec.knox.containeragent.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SetupWizardTest {
    @Test
    public void launcherOnAFreshPhoneShowsTheEula() {
        Host host = new Host();
        assertEquals(SetupWizardEulaViewActivity.class, host.launch().getClass());
    }
}
