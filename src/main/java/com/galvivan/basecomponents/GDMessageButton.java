/*
 * A message-dialog button that pairs a title with an optional action; a title of the form %key% is
 * resolved to active-language text when configurations are ready. buttonsWithGoodbye builds a
 * one-button list whose title is a placeholder only when a language data set is active.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;

public class GDMessageButton extends GDBase {
    private String title;
    GDMessageHandler.GDMessageAction action;

    /**
     * A %...% title is looked up by its trimmed key. When the lookup returns an error, the trimmed
     * key is shown instead of the raw placeholder. A null title gives an empty string.
     */
    public String title() {
        if (title != null) {
            if (sessionContext.isConfigurationsReady() && title.startsWith("%") && title.endsWith("%")) {
                String language = configurations().getLanguageString(configurations().trimFirstAndLast(title));
                return GDConfigurations.isError(language) ? configurations().trimFirstAndLast(title) : language;
            } else {
                return title;
            }
        } else {
            return "";
        }
    }

    public GDMessageHandler.GDMessageAction action() { return action; }

    public GDMessageButton(GDSessionContext sessionContext, String title, GDMessageHandler.GDMessageAction action) {
        super(sessionContext);
        this.title = title;
        this.action = action;
    }

    public static ArrayList<GDMessageButton> buttonsWithGoodbye(GDSessionContext sessionContext, GDMessageHandler.GDMessageAction goodbyeAction) {
        String goodbye = "Goodbye";
        if (sessionContext.isConfigurationsReady() && sessionContext.getConfigurations().getActiveLanguageDataSet() != null) goodbye = "%Goodbye%";

        ArrayList<GDMessageButton> buttons = new ArrayList<>();
        GDMessageButton button = new GDMessageButton(sessionContext, goodbye, goodbyeAction);
        buttons.add(button);
        return buttons;
    }

}
