package com.sec.knox.containeragent.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/** What Start runs: a fresh phone, with the licence agent, whose user taps the app's launcher icon. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void start() {
        // print and shots are set before launch(), which shows the screens.
        Host host = new Host().withLicenceAgent();
        host.print = true;
        host.shots = new File("target/screens");
        host.launch();
    }
}
