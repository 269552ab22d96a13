/*
 * Shows the day quality description for the dates model's active date in a `GDDayQualityView`,
 * with a bottom toolbar. `onCreate` returns early if the session or dates model is not ready,
 * which leaves the view unset. `onResume` then skips setting the listener that stops the loader
 * spin and may show a helper once the page has loaded. The Home, GuidingVideos and HoursQuality
 * actions finish with RESULT_OK and an Intent whose action is the action ID. Share saves a JPEG
 * snapshot to the cache, sends it through a FileProvider, and deletes it when the share activity
 * returns.
 */
package com.VelleNo.daltalin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDHelperLabel;
import com.galvivan.androidbase.GDRotatingImage;
import com.galvivan.androidbase.GDToolbarButton;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class GDDayQualityActivity extends GDBaseActivity {

    /**
     * Lets `onActivityResult` pick out the share activity's return.
     */
    private static final int REQUEST_SHARE = 39714;
    /**
     * Stays null unless `onCreate` passes its checks; `shareDayQuality` reads it after sending.
     */
    private GDDatesModel datesModel = null;
    private GDDayQualityView vwDayQuality;
    /**
     * Kept from the share launch until its result so the file can be deleted then.
     */
    private File shareFile = null;

    GDDaltaLinSessionContext gdSessionContext() {
        return (GDDaltaLinSessionContext)sessionContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any check, so the screen has content even when `onCreate`
        // returns early.
        this.setContentView(R.layout.day_quality_view);
        if (sessionContext() == null) {
            GDConfigurations.staticLogError(sessionContext(), "GDDayQualityActivity.onCreate: sessionContext is null");
            return;
        }
        try {
            // A failure to set the background is ignored and setup continues.
            setBackground(true);
        } catch (GDException e) {}

        if (gdSessionContext() == null || ! gdSessionContext().isDatesModelReady()) {
            GDConfigurations.staticLogError(null, "GDDayQualityActivity onCreate - session context is null or DatesModel is not ready");
            return;
        }

        datesModel = gdSessionContext().getDatesModel();
        setTitle(configurations().getLanguageString("DayQualityDescription"));

        vwDayQuality = findViewById(R.id.dayQualityView);
        vwDayQuality.init(gdSessionContext());
        // The view loads a fixed page and reads the active date itself once that page has finished
        // loading.
        vwDayQuality.showData(datesModel.activeGDDate);

        GDRotatingImage loader = findViewById(R.id.loaderImage);
        boolean isRTL = sessionContext().configurations().isRTL();
        // The loader spins the other way (-1) in right-to-left layouts.
        loader.setView(sessionContext(), R.drawable.logo_transparent, isRTL ? -1f : 1f);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing to set when onCreate returned early.
        if (vwDayQuality == null)
            return;
        // Runs after the page has loaded and the content has been added.
        vwDayQuality.setListener(() -> {
            GDRotatingImage loader = findViewById(R.id.loaderImage);
            loader.stopRotation();
            if (((GDPreferences)sessionContext().getPreferences()).checkActivityTag("dayQuality"))
                showHelperDelayed("dayQuality", null, 0.5);
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (gdSessionContext() != null && gdSessionContext().isDatesModelReady())
            gdSessionContext().datesModel.reactivate((data) -> {
                performAction("Home");
            });
    }

    /**
     * Any action ID not listed here is ignored.
     */
    protected void performAction(String actionID) {
        switch (actionID) {
            case "Helper":
                showHelper();
                break;

            case "Home":
            case "GuidingVideos":
            case "HoursQuality":
                // The caller reads the Intent's action to learn which screen was asked for.
                setResult(Activity.RESULT_OK, new Intent(actionID));
                finish();
                break;

            case "Share":
                shareDayQuality();
                break;

        }
    }

    @Override
    protected ArrayList<GDToolbarButton> populateToolbar() {
        // These buttons go after whatever the base toolbar provides.
        ArrayList<GDToolbarButton> theActions = super.populateToolbar();

        tbBottom.backgroundColor = "MainToolbarBK";

        GDToolbarButton aB = new GDToolbarButton(sessionContext(), "GuidingVideos", "%GuidingVideos%", R.drawable.videos, clickListener -> { performAction("GuidingVideos");});
        theActions.add(aB);

        aB = new GDToolbarButton(sessionContext(), "HoursQuality", "%Hours%", R.drawable.light10_device_access_time, clickListener -> { performAction("HoursQuality");});
        theActions.add(aB);

        aB = new GDToolbarButton(sessionContext(), "Home", "%Home%", R.drawable.home, clickListener -> { performAction("Home");});
        theActions.add(aB);

        aB = new GDToolbarButton(sessionContext(), "Share", "%Share%", android.R.drawable.ic_menu_share, clickListener -> { performAction("Share");});
        theActions.add(aB);

        return theActions;
    }

    protected void shareDayQuality() {
        Bitmap b = vwDayQuality.shareView();
        // A fixed name in the cache directory, so each share overwrites the last snapshot.
        shareFile = new File(getCacheDir(), "DaltaLin.jpeg");
        // try-with-resources closes the stream. On any failure the method returns before an intent
        // is built.
        try (FileOutputStream out = new FileOutputStream(shareFile)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
            // A file that failed to write is not offered.
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        // `FileProvider.getUriForFile` throws if no provider with this authority is declared for
        // the app.
        Uri fileProviderURI = FileProvider.getUriForFile(this, "com.VelleNo.daltalin.fileprovider", shareFile);
        intent.putExtra(Intent.EXTRA_STREAM, fileProviderURI);

        // Lets the receiving app read the content URI without storage permission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/jpeg");
        // Started for a result so that `onActivityResult` can delete the file.
        startActivityForResult(intent, REQUEST_SHARE);
        GDLogger.doLogEvent(sessionContext(), "Share", "DayQuality " + datesModel.activeGDDate.dateDescription(null, 3), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SHARE) {
           // The file is deleted whatever result code comes back, whether the share was sent or
           // cancelled.
           if (shareFile != null)
               shareFile.delete();
           shareFile = null;
        }
    }

    @Override
    protected ArrayList<GDHelperLabel> buildHelperLabels(String label) {

        // The three toolbar labels use different vertical distances (550, 350, 160), so they stack
        // instead of overlapping.
        ArrayList<GDHelperLabel> theLabels = super.buildHelperLabels(label);

        GDHelperLabel theLabel = new GDHelperLabel(sessionContext(), vwDayQuality, "HelperForDayQuality",
                new String[] {"direction : match", "location : topEnd", "anchorTo : center", "verticalDistance : 60"});
        theLabels.add(theLabel);

        theLabel = new GDHelperLabel(sessionContext(), tbBottom, "HelperForFeedback",
                new String[] {"tag : Feedback", "direction : match", "location : topCenter", "verticalDistance : 550"});
        theLabels.add(theLabel);

        theLabel = new GDHelperLabel(sessionContext(), tbBottom, "HelperForHome",
                new String[] {"tag : Home", "direction : match", "location : topCenter", "verticalDistance : 350"});
        theLabels.add(theLabel);

        theLabel = new GDHelperLabel(sessionContext(), tbBottom, "HelperForShare",
                new String[] {"tag : Share", "direction : match", "location : topCenter", "verticalDistance : 160"});
        theLabels.add(theLabel);

        return theLabels;
    }
}
