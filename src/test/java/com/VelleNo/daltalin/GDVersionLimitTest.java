/*
 * Starts the app on a configuration whose AppVersion entry 2.1.10 carries a maxAllowedDate in the
 * past. It checks that the start shows the VersionTooOld message with a Goodbye button and leaves
 * the session closed. The configuration is prepared before startApp: read from the assets, edited,
 * and written to the files dir under version 1.1.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.galvivan.basecomponents.GDSessionContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** An AppVersions maxAllowedDate in the past for this version shows VersionTooOld with Goodbye. */
@RunWith(RobolectricTestRunner.class)
public class GDVersionLimitTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void pastMaxAllowedDateShowsVersionTooOld() throws Exception {
        // as a configuration update leaves it: a newer Configurations.xml in the files dir, in the app's wrapper
        Application app = RuntimeEnvironment.getApplication();
        String xml;
        try (InputStream in = app.getAssets().open("Configurations.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Both replacements need the exact text of the shipped asset; if it differs, replace
        // changes nothing and the failure only shows later, when no VersionTooOld message appears.
        xml = xml.replace("<Configurations version=\"1.0\">", "<Configurations version=\"1.1\">")
                .replace("<AppVersion id=\"2.1.10\" maxAllowedDate=\"2099/12/31\"/>", "<AppVersion id=\"2.1.10\" maxAllowedDate=\"2020/01/01\"/>");
        try (PrintStream out = new PrintStream(app.openFileOutput("Configurations.xml", Context.MODE_PRIVATE))) {
            // Written as a JSON object whose content is the edited XML and whose version is 1.1,
            // matching the version attribute set inside it.
            out.print(new JSONObject().put("content", xml).put("version", "1.1"));
        }
        // agreed on an earlier run: the privacy dialog stays away
        GDHostStandIn.earlierRun(false);

        GDMainView activity = GDHostStandIn.startApp().get();
        String tooOld = activity.sessionContext().getLanguageString("VersionTooOld");
        AlertDialog message = GDHostStandIn.message(activity, tooOld);
        // The message is looked up by the localized VersionTooOld string, so the check does not
        // depend on the chosen language.
        assertTrue(GDHostStandIn.texts(message.getWindow().getDecorView()).contains(tooOld));
        // Goodbye ends the process (System.exit): it is only looked at
        assertEquals(activity.sessionContext().getLanguageString("Goodbye"), message.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The session is already closed while the message is up, before Goodbye is pressed.
        assertEquals(GDSessionContext.GDSessionStatus.closed, activity.sessionContext().getSessionStatus());
    }
}
