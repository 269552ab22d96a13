/*
 * Android side of the configurations. General definitions are kept as JSON text in preferences.
 * Files are read from the app's internal storage or its packaged assets, and configurations are
 * saved to internal storage. Fonts are built and cached per language: getLanguageFont checks the
 * cache, turns a name into a system family and style, falls back to a bundled .ttf, then to the
 * default typeface. The layout helpers turn isRTL() into a gravity and a layout direction. Most
 * methods cast sessionContext to GDAndroidSessionContext and need its context or activity.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDXMLDocument;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GDAndroidConfigurations extends GDConfigurations {
    public GDAndroidConfigurations(GDSessionContext globalSessionContext) throws GDException {
        super(globalSessionContext);
    }

    /*****************************************************************
     *      ----------------  General Definitions Functions  --------------
     ****************************************************************/
    @Override
    public void getGeneralDefinitions()
    {
        // Cleared first, so preferences that are not ready, a missing entry or unparsable JSON all
        // leave the definitions null.
        statics.setGeneralDefinitions(null);
        if (sessionContext.isPreferencesReady()) {
            String generalDefinitions = sessionContext.getPreferences().getString("generalDefinitions", null);
            if (generalDefinitions != null) {
                try {
                    statics.setGeneralDefinitions(new JSONObject(generalDefinitions));
                } catch (JSONException ex) {
                    // A parse failure is only logged, and the definitions stay null.
                    LogError(ex);
                }
            }
        }
    }

    @Override
    public void writeGeneralDefinitions(JSONObject JSONGeneralDefinitions)
    {
        // The superclass receives the value first, even null. Only non-null definitions are
        // persisted, as JSON text under "generalDefinitions".
        super.writeGeneralDefinitions(JSONGeneralDefinitions);
        if (JSONGeneralDefinitions == null)
            return;

        sessionContext.getPreferences().putString("generalDefinitions", JSONGeneralDefinitions.toString());
    }

    /*****************************************************************
     *      ----------------  Getting Resources Functions  --------------
     ****************************************************************/
    @Override
    public InputStream localFile(String fileName) {
        // Builds a path under the app's private files directory, so "config.xml" becomes
        // "<filesDir>/config.xml".
        String filePath = ((GDAndroidSessionContext)sessionContext).getContext().getFilesDir().getAbsolutePath() + "/" + fileName;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException ex) {
            // Not an error, simple return null
        }
        // Null means the file could not be opened. The caller owns any non-null stream and must
        // close it.
        return inputStream;
    }

    @Override
    public InputStream packageFile(String fileName) {
        InputStream inputStream = null;
        try {
            // Opens fileName from the packaged assets. An IOException, such as for a missing
            // asset, yields null.
            inputStream = ((GDAndroidSessionContext) sessionContext).getContext().getAssets().open(fileName);
        } catch (IOException ex) {
            // Not an error, simple return null
        }
        return inputStream;
    }

    @Override
    public String getApplicationVersion() {
        // The lookup fails: "Error" is returned alone, since additionalData stays null.
        String versionName = "Error";
        String additionalData = null;

        try {
            Context context = ((GDAndroidSessionContext)sessionContext).getContext();
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Slashes in the version name become spaces, so the "/" added below is the only
            // separator. For example, name "2.1/beta" with code 14 gives "2.1 beta/14".
            versionName = info.versionName.replace("/", " ");
            additionalData = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (additionalData != null) {
            return versionName + "/" + additionalData;
        } else {
            return versionName;
        }
    }

    /*****************************************************************
     *      ----------------  Copy Files Functions  --------------
     ****************************************************************/
    @Override
    protected void saveConfigurationsToStorage(GDXMLDocument xmlConfigurations, String fileName) throws GDException {
        // Refuses a null or not yet loaded document before touching storage.
        if ((xmlConfigurations == null) || (!xmlConfigurations.isLoaded()))
            throw new GDException(sessionContext, "saveConfigurationsToStorage: Input stream is null");
        try {
            // MODE_PRIVATE replaces any earlier file of that name and keeps it private to the app.
            FileOutputStream fs = ((GDAndroidSessionContext) sessionContext).getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            PrintStream printStream = new PrintStream(fs);
            printStream.print(xmlConfigurations.content());
            printStream.close();
        } catch (Exception ex) {
            String message = "Error copying Configurations to internal storage (" + ex.getClass().getName() + "): " + ex.getMessage();
            LogError(message);
            throw new GDException(sessionContext, message);
        }
    }
    
    @Override
    public int getColorElement(String colorName)
    {
        // "%CLEAR%" maps to transparent without consulting the base color table. A null colorName
        // throws a NullPointerException here.
        if (colorName.equals("%CLEAR%"))
            return Color.TRANSPARENT;
        return super.getColorElement(colorName);
    }

    /*****************************************************************
     *      ---------------       FONTS       ---------------
     ****************************************************************/
    public GDFont getLanguageFont(String fontElement) {
        // The cache key joins language, element and "Name", so language "en" with element "Title"
        // gives "en@Title@Name". Each language keeps its own fonts.
        String updatedFontName = getLanguage() + "@" + fontElement + "@" + "Name";
        GDFont font = (GDFont) statics.fontsCache.objectForKey(updatedFontName);
        if (font != null) // Found in cache, return it
        {
            return font;
        }
        Typeface face = null;
        // Without an activity, no font is built or cached, and null is returned.
        if (((GDAndroidSessionContext)sessionContext).isActivityReady() == false)
        {
            LogError("getLanguageFont with type: " + fontElement + ". error - not activity was setProperties");
            return null;
        }
        String fontBaseName = getLanguageFontName(fontElement);

        try {
            if (!isError(fontBaseName)) {
                // A name like "Roboto-Bold" gives family "Roboto" and style BOLD, and
                // "Roboto-Bold-Italic" style BOLD_ITALIC. A missing or unknown suffix keeps style
                // NORMAL.
                String[] fontFamilyString = fontBaseName.split("-", 2);
                int style = Typeface.NORMAL;
                if (fontFamilyString.length > 1) {
                    switch(fontFamilyString[1].toUpperCase())
                    {
                        case "REGULAR":
                        case "NORMAL":
                            style = Typeface.NORMAL;
                            break;
                        case "BOLD":
                            style = Typeface.BOLD;
                            break;
                        case "ITALIC":
                            style = Typeface.ITALIC;
                            break;
                        case "BOLD-ITALIC":
                            style = Typeface.BOLD_ITALIC;
                            break;
                    }
                }
                face = Typeface.create(fontFamilyString[0], style);
                // A family the system does not have comes back as the default typeface, not null.
                if (face == null || face.equals(Typeface.create(Typeface.DEFAULT, style))) {
                    // The asset fallback is used when create returns null or the default. It
                    // loads fonts/<full name>.ttf.
                    face = Typeface.createFromAsset(((GDAndroidSessionContext) sessionContext).getContext().getResources().getAssets(), "fonts/" + fontBaseName + ".ttf");
                }
            }
        } catch (RuntimeException ex) {
            LogError("Font=fonts/" + fontBaseName + ".ttf: Error getting asset.\n" + ex.getMessage());
        }
        // Reached when the font name is an error, the asset is missing or creation threw. Once the
        // activity is ready, a font is therefore always returned.
        if (face == null) {
            face = Typeface.DEFAULT;
        }
        face.getStyle();
        int fontSize = getLanguageFontSize(fontElement);
        font = new GDFont(face, fontSize);
        // Fallback fonts are cached too, so the same key does not retry a missing asset.
        statics.fontsCache.setObject(updatedFontName, font);
        return font;
    }

    /*****************************************************************
     *      ---------------       Layout       ---------------
     ****************************************************************/
    public int getGravity()
    {
        // Left for left-to-right languages, right for right-to-left ones.
        int gravity = Gravity.LEFT;
        if (isRTL())
        {
            gravity = Gravity.RIGHT;
        }
        return gravity;
    }

    public int layoutDirection() {
        int direction = View.LAYOUT_DIRECTION_LTR;
        if (isRTL()) {
            direction = View.LAYOUT_DIRECTION_RTL;
        }
        return direction;
    }
}
