/*
 * Base activity for the app's screens, tying each one to the shared session and its
 * configurations. onResume registers the activity with the session context and builds the bottom
 * toolbar, the helper button and the header, reordering the header for right-to-left text.
 * setBackground applies configured colours and wires the slide-out menu button. The class also
 * requests runtime permissions and offers a retry when any are denied. It sends privacy-policy and
 * Google sign-in results to the session and GDAndroidUserInfo, opens helper overlays and feedback,
 * and picks localized HTML pages from the web or the assets. Subclasses supply toolbar buttons,
 * helper labels and a feedback context through overridable hooks.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galvivan.basecomponents.GDBasePreferences;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDFeedback;
import com.galvivan.basecomponents.GDFeedbackItem;
import com.galvivan.basecomponents.GDLogger;
import com.galvivan.basecomponents.GDMessageButton;
import com.galvivan.basecomponents.GDTimer;
import com.galvivan.basecomponents.GDWebServiceClient;
import com.galvivan.basecomponents.GDWebServiceResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GDBaseActivity extends AppCompatActivity implements GDFeedback.GDFeedbackListener {

    public static final String PrivacyPolicySite = "PrivacyPolicyURL";

    public GDAndroidSession session() {

        return GDAndroidSession.getSession();
    }

    /**
     * Logs a stack trace and returns null when the session or its context is missing.
     * configurations() checks for that null, but most other methods here call this directly and so
     * need an active session.
     */
    public GDAndroidSessionContext sessionContext()
    {
        if (session() != null)
        {
            if (session().getSessionContext() != null)
            {
                return (GDAndroidSessionContext)session().getSessionContext();
            }
            else
            {
                GDConfigurations.staticLogError(null,"Session context is null: " + GDConfigurations.staticStackTrace(this));

                return null;
            }
        }
        else
        {
            GDConfigurations.staticLogError(null,"Session is null: " + GDConfigurations.staticStackTrace(this));

            return null;
        }
    }

    public GDAndroidConfigurations configurations()
    {
        GDAndroidSessionContext context = sessionContext();

        return (context != null) ? context.configurations() : null;
    }

    public GDAndroidSubscriptionManager subscriptionManager()
    {
        return (GDAndroidSubscriptionManager)session().subscriptionManager();
    }
    
    /**
     * Found by resource name in setBackground and onResume; each stays null when the current
     * layout lacks that view.
     */
    protected GDMenu menu;
    protected GDToolbar tbBottom;
    protected GDHelperButton btHelper;
    protected ImageView ivMenuButton;
    
    /**
     * Records, for each layout, whether realignViewsWithDirection last left its children in
     * right-to-left order. A layout not in the map counts as left-to-right.
     */
    final HashMap<LinearLayout,Boolean> layoutsIsRTL = new HashMap<>();
    
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

        super.onCreate(savedInstanceState, persistentState);
    }


    public boolean menuIsOpen() {

        return (menu != null) && menu.isOpen();
    }


    /**
     * View IDs come from GDDialogBuilder.getDialogResource, with force passed through. Colours are
     * applied only when configurations are ready, but the menu lookup below always runs, even with
     * a null session context.
     */
    public void setBackground(boolean force) throws GDException {

        ConstraintLayout mainLayout;
        LinearLayout headerLayout;

        if (sessionContext() != null) {

            if (sessionContext().isConfigurationsReady()) {

                mainLayout = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_layout", force));

                if (mainLayout != null) {

                    mainLayout.setBackgroundColor(configurations().getColorElement("MainBK"));
                }

                headerLayout = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_header_layout", force));

                if (headerLayout != null) {

                    headerLayout.setBackgroundColor(sessionContext().configurations().getColorElement("HeaderBk"));
                }
            }
            else {
                sessionContext().LogError("setBackground: configuration is not ready: class=" + this.getLocalClassName());
            }
        }
        else {
            GDConfigurations.staticLogError(null,"setBackground: sessionContext is null: class=" + this.getLocalClassName());
        }

        menu = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_menu_layout", force));

        View ivMenuBtn;
        ivMenuBtn = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_menu_image", force));
        ivMenuButton = (ImageView)ivMenuBtn;
        
        // When a menu exists, the button toggles it, and opening the menu closes any helper
        // overlay; showHelper does the reverse. When there is no menu, the button is hidden.
        if(menu != null) {
            if(ivMenuButton != null) {
                ivMenuButton.setVisibility(View.VISIBLE);
                ivMenuButton.setOnClickListener(v -> {
                    if (menu != null) {
                        menu.toggleState();
                        if (menuIsOpen() && helperView != null) {
                            helperView.closeHelper();
                        }
                    }
                });
            }
        }
        else if (ivMenuBtn != null) {
            ivMenuBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {

        // A failure in the platform onResume is only logged, so the session setup below still
        // runs.
        try {
            super.onResume();
        }
        catch (Exception exception) {

            sessionContext().LogError("super.onResume failed (class=" + this.getLocalClassName() + ")", exception);
        }
        
        if (session() == null || !session().isActive()) {

            // Nothing to set up while the session is inactive
            return;
        }

        // Set session context activity to this
        sessionContext().setActivity(this);

        try {

            // The toolbar gets its buttons from populateToolbar, which returns none unless a
            // subclass overrides it.
            tbBottom = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "RESOURCE_BOTTOM_TB"));

            if (tbBottom != null)
            {
                ArrayList<GDToolbarButton> toolbarButtons = populateToolbar();

                tbBottom.set(sessionContext(), toolbarButtons);
            }
            // Check if the loaded page layout has a helpButton and handle it
            btHelper = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "RESOURCE_HELPER_BTN"));

            // btHelper must be set before headerViews() runs, because the helper goes into the
            // header only when this field is non-null.
            if (btHelper != null) {

                btHelper.setVisibility(View.VISIBLE);
                btHelper.setSessionContext(sessionContext());

                btHelper.activity = this;

                btHelper.setOnClickListener(v -> showHelper());
            }

            // Populate header
            LinearLayout headerLayout = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_header_layout"));

            if (headerLayout != null) {

                ArrayList<View> headerViews = headerViews();

                // The header is cleared first so that its views can be added back in a new order.
                // When shouldReverseToRTL is true, each view is inserted at index 0, which
                // reverses the list: menu, name, helper, logo becomes logo, helper, name, menu.
                headerLayout.removeAllViews();

                for (View view : headerViews) {

                    if (!shouldReverseToRTL()) {
                        headerLayout.addView(view);
                    } else {
                        headerLayout.addView(view, 0);
                    }
                }

                // App name
                TextView tvAppName = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_appname_text"));
                // The app name uses the HeaderText font and text colour, no background colour
                // name, and an accessibility coefficient of 0.20.
                setTextView(sessionContext(), tvAppName, sessionContext().applicationName(), "HeaderText", null, "HeaderText", 0.20d);
            }

        } catch (Exception exception) {

            // Any failure, including a header entry that addView rejects, skips the rest of this
            // setup and is only logged.
            sessionContext().LogError("onResume failed (class=" + this.getLocalClassName() + ")", exception);
        }
    }
    
    /**
     * Returns the header views in left-to-right order. The menu image, app name and logo are added
     * as found, even when findViewById returns null; the helper button is added only when btHelper
     * is set. The local ivMenuButton does not change the field.
     */
    public ArrayList<View> headerViews() throws GDException {

        ArrayList<View> headerViews = new ArrayList<>();

        // Menu button
        ImageView ivMenuButton = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_menu_image"));

        // App name
        TextView tvAppName = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_appname_text"));

        // Logo
        ImageView ivLogo = findViewById(GDDialogBuilder.getDialogResource(sessionContext(), "main_activity_logo"));

        // Add views to arrayList
        headerViews.add(ivMenuButton);
        headerViews.add(tvAppName);

        if (btHelper != null) {

            headerViews.add(btHelper);
        }

        headerViews.add(ivLogo);

        return headerViews;
    }

    @Override
    public void onBackPressed() {

        // When the menu is open, Back closes the menu instead of leaving the activity.
        if (menuIsOpen())
        {
            menu.closeMenu(null);
            return;
        }

        super.onBackPressed();
    }

    public static void setTextView(GDAndroidSessionContext sessionContext, TextView tv, String text, String fontElementName, String colorBK, String colorTX) {
        setTextView(sessionContext, tv, text, fontElementName, colorBK, colorTX, 0.0);
    }

    /**
     * Does nothing unless the view, the session context and the configurations are all ready. Text
     * and font wait for the language to be ready, and the current text stays until then; colours
     * and padding are applied either way. Text wrapped in % at both ends, such as %Continue%, goes
     * through trimFirstAndLast and getLanguageString; other text is shown as given.
     */
    public static void setTextView(GDAndroidSessionContext sessionContext, TextView tv, String text, String fontElementName, String sColorBKName, String sColorTXName, double accessibilityCoefficient) {

        if (tv != null && sessionContext != null && sessionContext.isConfigurationsReady()) {

            GDAndroidConfigurations configurations = (GDAndroidConfigurations)sessionContext.getConfigurations();

            boolean isLanguageReady = sessionContext.isLanguageReady();

            if (text != null && isLanguageReady) {

                String value = text;
                if (value.startsWith("%") && value.endsWith("%")) {
                    value = configurations.getLanguageString(configurations.trimFirstAndLast(value));
                }

                tv.setText(value);
            }

            if (fontElementName != null) {

                if (isLanguageReady) {
                    GDFont font = configurations.getLanguageFont(fontElementName);

                    if (font != null) {
                        font.apply(sessionContext, tv, accessibilityCoefficient);
                    }
                }
            }
            
            // Colour names are resolved by the session context, with transparent background and
            // black text as the given fallbacks. Padding is convertDPtoP(2) on all four sides.
            tv.setBackgroundColor(sessionContext.color(sColorBKName, Color.TRANSPARENT));
            tv.setTextColor(sessionContext.color(sColorTXName, Color.BLACK));
            int padding = sessionContext.convertDPtoP(2);
            tv.setPadding(padding,padding,padding,padding);
        }
    }

    /**
     * For example, a base of 14 with a system font scale of 1.3 gives 18.2.
     */
    protected double adjustByFontScale(double baseValue) {

        final double systemFontScale = getResources().getConfiguration().fontScale;
        return baseValue * systemFontScale;
    }

    /**
     * Reverses the layout's children once for each change in language direction; nothing happens
     * when both the device and the language are right-to-left. For an unseen layout under a
     * right-to-left language, the stored false differs from true, so A, B, C becomes C, B, A and
     * true is recorded. A second call then finds the two equal and returns, so the order does not
     * flip back.
     */
    public void realignViewsWithDirection(LinearLayout layout) {

        if (layout == null) {

            return;
        }

        if (GDBaseActivity.isLayoutDirectionRTL(this) && configurations().isRTL()) {

            return;
        }

        Boolean wasRTLObj = layoutsIsRTL.get(layout);
        boolean wasRTL = (wasRTLObj == null) ? false : wasRTLObj.booleanValue();

        if (wasRTL == configurations().isRTL()) {

            return;
        }

        ArrayList<View> views = new ArrayList<>();

        for (int viewIndex = 0; viewIndex < layout.getChildCount(); viewIndex++) {

            // Inserting each child at index 0 builds the list in reverse order.
            views.add(0, layout.getChildAt(viewIndex));
        }

        layout.removeAllViews();

        for (int viewIndex = 0; viewIndex < views.size(); viewIndex++) {

            layout.addView(views.get(viewIndex));
        }

        // Save current status
        layoutsIsRTL.put(layout, configurations().isRTL());
    }

    public static boolean isLayoutDirectionRTL(Context context) {

        return (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Note: works for devices API 17 and above only!
     */
    public static boolean shouldReverseToRTL(GDAndroidSessionContext sessionContext) {

        if (sessionContext != null) {

            Context context = sessionContext.getContext();
            boolean languageIsRTL = sessionContext.getConfigurations().isRTL();

            boolean deviceIsRTL = isLayoutDirectionRTL(context);

            // Reversal is needed when exactly one side is right-to-left. An LTR device with an RTL
            // language gives true, and RTL on both sides gives false.
            return (deviceIsRTL ^ languageIsRTL);
        }

        return false;
    }

    public boolean shouldReverseToRTL() {

        return GDBaseActivity.shouldReverseToRTL(sessionContext());
    }

    protected void populateMenu(Menu menu, int menuLayoutID) {

        getMenuInflater().inflate(menuLayoutID, menu);

        for (int menuItemIndex = 0; menuItemIndex < menu.size(); menuItemIndex++) {

            MenuItem menuItem = menu.getItem(menuItemIndex);

            String title = (String) menuItem.getTitle();

            title = (title != null && title.startsWith("@") ? title.substring(1) : configurations().getLanguageString(title));

            if (GDConfigurations.isError(title)) {

                continue;
            }

            menuItem.setTitle(title);
        }
    }

    /**
     * Shown through runOnUiThread, so this can be called from any thread. The dialog reports back
     * through the feedback callbacks, which do nothing by default.
     */
    protected void openFeedbackDialog() {

        GDFeedbackDialog fragment = new GDFeedbackDialog();
        fragment.sessionContext = sessionContext();
        fragment.setRelatedAction(context());
        fragment.feedbackListener = this;

        runOnUiThread(() -> fragment.show(getSupportFragmentManager(), "Feedback"));

    }

    protected String context() {
        
        return "";
    }
    
    //region Feedback
    @Override
    public void feedbackReceived(GDFeedbackItem feedbackItem) {
    }

    @Override
    public void feedbackAdded(GDWebServiceResponse response) {
    }
    //endregion

    //region Permission
    public interface GDOnRequestPermissionsResultListener {
        void permissionRequestResult(boolean permissionsGranted);
    }

    /**
     * Used both for the permission request and for the privacy-policy result in onActivityResult.
     * These arrive through different callbacks.
     */
    static final int REQUEST_PERMISSIONS_CODE = 999;

    /**
     * Hold the last pending request so the retry button can ask for the same list again; a new
     * request replaces them.
     */
    private String[] onRequestPermissionsResultNeededPermissions = null;
    private GDOnRequestPermissionsResultListener onRequestPermissionsResultListener = null;

    /**
     * Below API 23, permissions are granted at install time, so the listener gets true at once.
     * Otherwise only ungranted permissions are requested. The listener gets true at once when none
     * are missing; otherwise it is called later from onRequestPermissionsResult.
     */
    protected void getPermissions(String[] neededPermissions, GDOnRequestPermissionsResultListener onRequestPermissionsResultListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> permissionsToAsk = new ArrayList<>();

            for (String permission : neededPermissions) {

                if (!(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)) {

                    permissionsToAsk.add(permission);

                    // The key is the full permission name appended, for example
                    // PermissionRationaleandroid.permission.CAMERA. If that string exists, the
                    // message is shown, and the system request still follows.
                    if (shouldShowRequestPermissionRationale(permission)) {

                        String message = configurations().getLanguageString("PermissionRationale" + permission);

                        if (!GDConfigurations.isError(message)) {
                            sessionContext().getMessageHandler().showMessage(message, "%PermissionsTitle%");
                        }
                    }
                }
            }

            if (!permissionsToAsk.isEmpty()) {

                String[] arrayPermissions = new String[permissionsToAsk.size()];

                permissionsToAsk.toArray(arrayPermissions);

                requestPermissions(arrayPermissions, REQUEST_PERMISSIONS_CODE);

                // The whole needed list is stored, not just the missing permissions, so a retry
                // checks all of them again.
                this.onRequestPermissionsResultNeededPermissions = neededPermissions;
                this.onRequestPermissionsResultListener = onRequestPermissionsResultListener;

                return;
            }
        }

        if (onRequestPermissionsResultListener != null) onRequestPermissionsResultListener.permissionRequestResult(true);
    }

    /**
     * Each denied permission goes on its own line without the android.permission. prefix; a denied
     * CAMERA adds a newline and CAMERA. That list replaces %PERMISSIONS% in the
     * PermissionRetryMessage text. Empty result arrays leave the list empty, so the listener is
     * told true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        StringBuilder message = new StringBuilder();

        if (requestCode == REQUEST_PERMISSIONS_CODE) {

            for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {

                if (grantResults[permissionIndex] != PackageManager.PERMISSION_GRANTED) {

                    message.append("\n").append(permissions[permissionIndex].replace("android.permission.", ""));
                }
            }

            if (message.length() > 0) {

                StringBuilder title = new StringBuilder(configurations().getLanguageString("PermissionRetryMessage").replace("%PERMISSIONS%", message + "\n"));

                ArrayList<GDMessageButton> messageButtons = GDMessageButton.buttonsWithGoodbye(sessionContext(), () -> {

                    if (onRequestPermissionsResultListener != null)
                        onRequestPermissionsResultListener.permissionRequestResult(false);
                });

                // Retry goes first, ahead of the goodbye buttons, whose action reports false.
                // Retry calls getPermissions again with the stored list and listener.
                messageButtons.add(0, new GDMessageButton(sessionContext(), "%PermissionRetryButton%", () -> {
                    getPermissions(onRequestPermissionsResultNeededPermissions, onRequestPermissionsResultListener);
                }));

                sessionContext().getMessageHandler().showMessage(title.toString(), "%PermissionsTitle%", messageButtons, true);
            }
            else {

                if (onRequestPermissionsResultListener != null) onRequestPermissionsResultListener.permissionRequestResult(true);
            }
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set session context activity to this
        sessionContext().setActivity(this);

        //region PrivacyPolicy

        if (requestCode == REQUEST_PERMISSIONS_CODE) {

            GDAndroidSession session = session();

            // Here this request code marks the privacy policy screen. RESULT_OK completes the
            // PrivacyAndTerms stage; any other result fails it, with the code in the message.
            if (resultCode == RESULT_OK) {

                session.returnFromAgreeToPrivacyPolicy();
                session.stageCompleted("PrivacyAndTerms");
            }
            else {

                session.stageFailed("PrivacyAndTerms", "Privacy policy was declined. result code=" + resultCode);
            }
        }
        //endregion

        //region Google sign-in
        if (requestCode == GDAndroidUserInfo.RC_GOOGLE_SIGN_IN) {

            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            // This method sets the fields: _email, _fullName.
            GDAndroidUserInfo androidUserInfo = (GDAndroidUserInfo)(sessionContext().getUserInfo());

            // The cast requires the session's user info to be a GDAndroidUserInfo. The result
            // reaches this point when the activity passed to its beforeSignIn is a GDBaseActivity.
            if (androidUserInfo != null) {

                androidUserInfo.handleSignInResult(sessionContext(), this, task);
            }
        }
        //endregion
    }

    //region Help Functions

    GDHelperView helperView = null;

    /**
     * Opens the full helper and logs a ShowHelper event only when a new overlay was started.
     */
    public void showHelper() {

        if (showHelper(null)) {

            GDLogger.doLogEvent(sessionContext(), "ShowHelper", "class: " + this.getClass().getName());
        }
    }

    /**
     * Waits afterDelay_S through GDTimer, then calls showHelper with the given context and
     * listener.
     */
    protected void showHelperDelayed(String context, GDHelperView.GDHelperViewListener helperViewListener, double afterDelay_S) {

        GDTimer.timer(sessionContext(), afterDelay_S, timer -> showHelper(context, helperViewListener)).start();
    }

    protected void showHelperDelayed(String context, double afterDelay_S) {

        showHelperDelayed(context, null, afterDelay_S);
    }

    /**
     * While helperView is non-null this returns false; the overlay's close listener clears it,
     * then notifies helperViewListener. A null context means All. Labels are built on the calling
     * thread and the view on the UI thread, so true is returned before the overlay exists. An open
     * menu is closed so the two do not show together.
     */
    protected boolean showHelper(String context, GDHelperView.GDHelperViewListener helperViewListener) {

        if (helperView != null) return false;

        ArrayList<GDHelperLabel> helperLabels;

        if (context != null) {
            helperLabels = buildHelperLabels(context);
        } else {
            helperLabels = buildHelperLabels("All");
        }

        runOnUiThread(() -> {

            helperView = new GDHelperView(sessionContext(), this, helperLabels);

            helperView.listener = () -> {
                helperView = null;

                if (helperViewListener != null) {

                    helperViewListener.helperViewDidClose();
                }
            };

            if (menuIsOpen()) menu.closeMenu(null);
        });

        return true;
    }

    protected boolean showHelper(String context) {

        return showHelper(context, null);
    }

    /**
     * Starts the button animation when GDHelperButton.isActive() is true or, when force is false,
     * when isNewActivityTag reports ShowHelper as new. With force set, only isActive() can start
     * it.
     */
    public void highlightHelper(boolean force) {

        GDAndroidBasePreferences preferences = (GDAndroidBasePreferences)sessionContext().getPreferences();

        // Highlight the helper button
        if (btHelper != null
                && (GDHelperButton.isActive() || (!force && preferences.isNewActivityTag("ShowHelper")))) {

            btHelper.start();
        }
    }

    /**
     * Returns no labels unless a subclass overrides it. For All it marks the ShowHelper tag as
     * checked and stops the button animation, so btHelper must exist.
     */
    protected ArrayList<GDHelperLabel> buildHelperLabels(String context) {

        if (context.equals("All")) {

            GDBasePreferences preferences = sessionContext().getPreferences();

            preferences.checkActivityTag("ShowHelper");

            btHelper.stop();
        }

        return new ArrayList<>();
    }
    //endregion

    protected void showMessage(String message, String title, ArrayList<GDMessageButton> buttons, boolean animate) {

        sessionContext().getMessageHandler().showMessage(message, title, buttons, animate);
    }

    /**
     * Shows a full-screen HTML - based message.
     *
     * @param title    Message title (optional).
     * @param fileName The filename of the HTML page to be shown, without the language code suffix.
     */
    public void showWebMessage(String title, String fileName) {

        if (!sessionContext().isMessageHandlerReady()) return;

        String url = getHTMLUrl(fileName);

        sessionContext().getMessageHandler().showWebMessage(url, title, null, true);
    }

    /**
     * Order tried: the web page in the current language, then the English web page for a
     * non-default language, then the asset in the current language, then the English asset. For
     * example, with fileName Terms, language French and base B from HtmlFilesURL, it tries
     * B/Terms_French.html, B/Terms_English.html, html/Terms_French.html, then
     * html/Terms_English.html. The web steps run only when HtmlFilesURL is defined.
     */
    public String getHTMLUrl(String fileName) {

        String url;

        String baseURL = configurations().getGeneralDefinition("HtmlFilesURL");

        String localizedFileName = fileName + "_" + configurations().getLanguage() + ".html";
        String englishFileName = fileName + "_English.html";

        // Try to get HTML file from the web
        if (!GDConfigurations.isError(baseURL)) {

            baseURL += "/";

            url = baseURL + localizedFileName;

            if (GDWebServiceClient.checkURL(sessionContext(), url)) {

                return url;
            }

            if (!configurations().getLanguage().equals(GDConfigurations.DEFAULT_LANGUAGE)
                    && GDWebServiceClient.checkURL(sessionContext(), baseURL + englishFileName)) {

                // HTML file does not appear on web in requested language, we will use English.

                return baseURL + englishFileName;
            }
        }

        // Try to get HTML file from the assets folder
        url = "html/" + localizedFileName;

        boolean HTMLinRequestedLanguage = true;

        // For the default language the asset is not checked and the localized name is used as is.
        // Otherwise a failing open means the file is missing, and the stream is closed at once
        // since only existence matters.
        if (!configurations().getLanguage().equals(GDConfigurations.DEFAULT_LANGUAGE)) {

            AssetManager manager = getResources().getAssets();

            try {

                InputStream input = manager.open(url);

                input.close();

            } catch (IOException exception) {

                HTMLinRequestedLanguage = false;
            }
        }

        if (!HTMLinRequestedLanguage) {

            // If the requested HTML file does not exists within the assets folder,
            // we will use English.
            url = "html/" + englishFileName;
        }

        // Asset paths get the android_asset file prefix; web results were already returned above
        // as full URLs.
        return "file:///android_asset/" + url;
    }

    protected ArrayList<GDToolbarButton> populateToolbar() {

        return new ArrayList<>();
    }
}
