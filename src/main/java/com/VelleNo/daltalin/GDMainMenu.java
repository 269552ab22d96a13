/*
 * Builds the app's main side menu on top of the base menu. setMenu adds a header row with a logo
 * and the version text, ordered by text direction. buildMenuItems appends items after the base
 * ones: a language toggle, one item per supported language, items that close the menu with an
 * action tag, a subscription item, an account item, and debug items when the debug tag is on.
 * showLanguages is shared by the toggle and the language items. openMenu retitles the subscription
 * item on each open, which works only after buildMenuItems has stored it.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivan.androidbase.GDAndroidSessionContext;
import com.galvivan.androidbase.GDAndroidUserInfo;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDHelperButton;
import com.galvivan.androidbase.GDMenu;
import com.galvivan.androidbase.GDMenuItem;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDLanguageDataset;
import com.galvivan.basecomponents.GDOnCompletionHandler;
import com.daltalin.basecomponents.GDDateTime;

import java.util.ArrayList;
import java.util.List;

public class GDMainMenu extends GDMenu {
    /**
     * Flipped by the language toggle and forced back to false when a language is picked, so the
     * next tap on the toggle opens the group again.
     */
    protected boolean showLanguages = false;
    /**
     * Kept so openMenu can retitle the item; null until buildMenuItems has run.
     */
    private GDMenuItem subscriptionMenuItem = null;

    public GDMainMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Casts the shared session context, so it throws ClassCastException if the menu was set up
     * with any other context type.
     */
    GDDaltaLinSessionContext gdSessionContext() {
        return (GDDaltaLinSessionContext) this.sessionContext;
    }

    public void setMenu(GDAndroidSessionContext sc, GDOnCompletionHandler ach) {
        // Runs before the header is built; layoutContent, which the header is added to below,
        // belongs to the base menu.
        super.setMenu(sc, "MainMenuBK", ach);

        // One 4dp margin, converted to pixels, is reused for the row, the logo and the version
        // label.
        int margin = sc.convertDPtoP(4);
        // Create layout for version and logo
        LinearLayout logoAndVersion = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp   = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, margin, margin, margin);
        logoAndVersion.setLayoutParams(lp);
        layoutContent.addView(logoAndVersion);

        // Create the logo
        ImageView logo = new ImageView(this.getContext());
        logo.setImageResource(R.drawable.logo_24px);
        lp   = new LinearLayout.LayoutParams(sc.convertDPtoP(24), sc.convertDPtoP(24));
        lp.setMargins(margin, margin, margin, margin);
        logo.setLayoutParams(lp);

        // Create the version and build numbers label
        TextView version = new TextView(this.getContext());
        // Weight 1 with the logo holding a fixed 24dp lets the version label take whatever width
        // of the row is left.
        lp   = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                sc.convertDPtoP(24), 1);
        lp.setMargins(0, margin, 0, margin);
        version.setLayoutParams(lp);
        GDBaseActivity.setTextView(sc, version, sc.configurations().getVersionData().toString(), null, null, null, 0.2);
        version.setGravity(sc.configurations().getGravity());

        // Depending of language laytout, set order of two panels.
        if (GDBaseActivity.shouldReverseToRTL(sc)) {
            logoAndVersion.addView(version);
            logoAndVersion.addView(logo);
        }
        else {
            logoAndVersion.addView(logo);
            logoAndVersion.addView(version);
        }
    }

    @Override
    protected ArrayList<GDMenuItem> buildMenuItems() {
        // Starts from the base class list, so every item below is appended after the base items.
        ArrayList<GDMenuItem> mil = super.buildMenuItems();
        // First set language
        mil.add(new GDMenuItem(this.sessionContext, "%SelectLanguage%", R.drawable.select_language,
            (o, w) -> {
                this.showLanguages = !this.showLanguages;
                // The group name matches the "Languages" argument given to each language item
                // below, so this shows or hides exactly those items.
                this.setGroupVisibility("Languages", this.showLanguages);
            }));
        // Set languages
        String[] languages = this.sessionContext.configurations().getSupportedLanguagesList(
            this.sessionContext.isDebugActive());
        for (String s : languages) {
            // -1 means no mark; only the language equal to the current session language gets the
            // selected drawable.
            int selectedMarkRes = -1;
            if (s.equals(this.sessionContext.language())) {
                selectedMarkRes = R.drawable.selected;
            }
            mil.add(new GDMenuItem(this.sessionContext, "Languages", s, 1, selectedMarkRes,
                    false, false, false, true, (o, w) -> {
                this.showLanguages = false;
                this.setGroupVisibility("Languages", false);
                // Setting the language completes through a callback. The rebuild changes views, so
                // it is posted to the activity's UI thread rather than run inside the callback.
                this.sessionContext.setLanguage(s, true, false, r -> {
                    this.sessionContext.getActivity().runOnUiThread(() -> {
                        // The menu is built again after the language has changed, so the selected
                        // mark is computed against the new language before the menu closes.
                        this.buildMenu();
                        this.closeMenu("SetLanguage");
                    });
                });
            }));
        }

        // Each of these items only closes the menu and passes a tag naming the chosen action; none
        // of them does any work itself.
        mil.add(new GDMenuItem(this.sessionContext, "%GuidingVideos%", R.drawable.videos,
            (o, w) -> this.closeMenu("GuidingVideos")));
        mil.add(new GDMenuItem(this.sessionContext, "%ShareApplication%", R.drawable.share,
            (o, w) -> this.closeMenu("ShareApplication")));
        mil.add(new GDMenuItem(this.sessionContext, "%Feedback%", R.drawable.feedback,
            (o, w) -> this.closeMenu("Feedback")));
        mil.add(new GDMenuItem(this.sessionContext, "%FollowUs%", R.drawable.follow_us,
            (o, w) -> this.closeMenu("FollowUs")));
        mil.add(new GDMenuItem(this.sessionContext, "%ReleaseNotes%", R.drawable.about,
            (o, w) -> this.closeMenu("ReleaseNotes")));
        mil.add(new GDMenuItem(this.sessionContext, "%PrivacyPolicy%", R.drawable.privacy_policy,
            (o, w) -> this.closeMenu("PrivacyPolicy")));
        mil.add(new GDMenuItem(this.sessionContext, "%ContactUs%", R.drawable.contact_us,
            (o, w) -> this.closeMenu("ContactUs")));
        mil.add(new GDMenuItem(this.sessionContext, "%About%", R.drawable.about,
            (o, w) -> this.closeMenu("About")));
        // "Subscription" is the title only until openMenu replaces it with the dates model's
        // subscription status; -1 gives no icon.
        this.subscriptionMenuItem = new GDMenuItem(this.sessionContext, "Subscription", -1,
            (o, w) -> this.closeMenu("Purchase"));
        mil.add(this.subscriptionMenuItem);
        // Shows the localized "UserID" label with the account ID. It closes the menu with a null
        // tag and then opens the sign-out dialog, which needs the user info to be a
        // GDAndroidUserInfo.
        mil.add(new GDMenuItem(this.sessionContext, null, this.sessionContext.getLanguageString("UserID"),
                this.sessionContext.accountID(), 0, -1, true, false, false, true, (o, w) -> {
            this.closeMenu(null);
            ((GDAndroidUserInfo) this.sessionContext.getUserInfo()).signoutDialog();
        }));

        // Debug items come last and only when the debug tag is active in preferences.
        if (this.sessionContext.getPreferences().isDebugTagActive()) {
            mil.addAll(this.addDebugItems());
        }

        return mil;
    }

    /**
     * Builds the developer items. The cast requires the session's preferences to be this app's
     * GDPreferences.
     */
    ArrayList<GDMenuItem> addDebugItems() {
        ArrayList<GDMenuItem> mia = new ArrayList<>();
        GDPreferences gdPreferences = (GDPreferences) this.sessionContext.getPreferences();

        // The checkbox starts from the stored debug mode, and toggling it writes the new state
        // straight back.
        boolean isChecked = gdPreferences.isDebugActive();
        String title = "%DebugMode%";
        int selectedMarkRes = -1;
        GDMenuItem mi = new GDMenuItem(this.sessionContext, null, title,
            1, selectedMarkRes, true, true, isChecked, true,
                (o, checked) -> {
            gdPreferences.setDebugMode(checked);
            });
        mia.add(mi);

        // Checked only when the environment type is exactly "dev"; unchecking stores an empty
        // string rather than another name.
        isChecked = gdPreferences.getEnvironmentType().equals("dev");
        title = "Dev Server";
        selectedMarkRes = -1;
        mi = new GDMenuItem(this.sessionContext, null, title,
                1, selectedMarkRes, true, true, isChecked, true, (o, checked) -> {
            gdPreferences.setEnvironmentType(checked ? "dev" : "");
            // Now need to refresh statics
            this.sessionContext.getConfigurations().getStatics().loadGeneralDefinitions(this.sessionContext, o2 -> {});
        });
        mia.add(mi);

        mi = new GDMenuItem(this.sessionContext, "Reload Configurations", 1, -1, (item, checked) -> {
            // After the forced reload, the date cache is cleared and GDDateTime refreshed on both
            // success and failure. Only the summary differs: it is "Failed" when the result is a
            // GDException.
            this.sessionContext.getConfigurations().loadConfigurations(true, (Object o) -> {
                this.sessionContext.datetimeFactory().clearDateCache();
                GDDateTime.refresh();
                if (o instanceof GDException) {
                    item.setSummary("Failed", 2);
                } else {
                    item.setSummary("Reloaded", 2);
                }
            });
        });
        mia.add(mi);

        mi = new GDMenuItem(this.sessionContext, "Reset activity tags", 1, -1,
            (item, checked) -> {
                // Clears the stored activity tags and deactivates the helper button together, then
                // reports the reset in the item summary.
                gdPreferences.resetActivityTags();
                GDHelperButton.deactivate();
                item.setSummary("Reset done.", 2);
            });
        mia.add(mi);

        selectedMarkRes = R.drawable.select_language;
        mi = new GDMenuItem(this.sessionContext, null, "Language env: " + this.sessionContext.getLanguageEnvironment(),
                1, selectedMarkRes, true, false, false, true,
            (item, checked) -> {
                GDLanguageDataset.GDLanguageDatasetEnvironment env;
                // Toggles between the two environments: prod goes to dev, and any other value goes
                // to prod.
                if (this.sessionContext.getLanguageEnvironment() == GDLanguageDataset.GDLanguageDatasetEnvironment.prod)
                    env = GDLanguageDataset.GDLanguageDatasetEnvironment.dev;
                else
                    env = GDLanguageDataset.GDLanguageDatasetEnvironment.prod;
                this.sessionContext.setLanguageEnvironment(env, false);
                item.setTitle("Language env: " + this.sessionContext.getLanguageEnvironment());
                // Closes with the same "SetLanguage" tag used when a language is chosen.
                this.closeMenu("SetLanguage");
            });
        mia.add(mi);

        return mia;
    }

    @Override
    public void openMenu() {
        if (this.subscriptionMenuItem != null) {
            // The subscription status is read fresh on every open, so the title follows changes
            // that happened while the menu was closed.
            String s = this.gdSessionContext().datesModel.subscriptionStatus();
            this.subscriptionMenuItem.setTitle(s);
        }
        super.openMenu();
    }
}
