package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.texts;
import static com.obrerex.vodapp.Backend.until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app in its host: TvActivity launched under Robolectric as the launcher would,
 * against the backend replacement already listening on -Dbackend.port (19090 by default). It
 * prints what the screen shows once the home has loaded. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void start() throws Exception {
        Backend.port = Integer.getInteger("backend.port", 19090);
        Backend.direct();
        TvActivity a = TvActivityTest.launch();
        until(() -> !a.loading && !"正在加载".contentEquals(a.statusView.getText()));
        System.out.println("== " + a.titleView.getText() + " | " + a.statusView.getText() + " | 线路：" + GatewayManager.summary());
        System.out.println("tabs: " + String.join("  ", texts(a.tabs)));
        for (String line : texts(a.content)) System.out.println("  " + line);
    }
}
