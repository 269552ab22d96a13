/*
 * Binds the title, price and description text views of a product row inside a given view and
 * exposes setters for their text and color. The constructor looks up each view by resource name
 * and initializes it through GDBaseActivity.setTextView. It then rebuilds the first row so title
 * and price follow the reading direction, and aligns their text to match. If the view is null or a
 * lookup throws GDException, setup stops early, leaving the fields it did not reach null; setText,
 * setTextColor and toString expect a fully built row.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvivan.basecomponents.GDException;

public class GDProductItem {
    protected final GDAndroidSessionContext sessionContext;
    protected GDAndroidConfigurations configurations() { return sessionContext.configurations(); }

    TextView vwProductTitle;
    TextView vwProductPrice;
    TextView vwProductDescription;

    public GDProductItem(Activity activity, GDAndroidSessionContext sessionContext, View view) {
        super();
        this.sessionContext = sessionContext;
        if (view == null) return;

        try {
            vwProductTitle = view.findViewById(GDDialogBuilder.getDialogResource(sessionContext, "id_product_title"));
            vwProductPrice = view.findViewById(GDDialogBuilder.getDialogResource(sessionContext, "id_product_price"));
            vwProductDescription = view.findViewById(GDDialogBuilder.getDialogResource(sessionContext, "id_product_description"));
            GDBaseActivity.setTextView(sessionContext, vwProductTitle, null, "ProductTitle", "%CLEAR%", "SelectProductItems");
            GDBaseActivity.setTextView(sessionContext, vwProductPrice, null, "ProductPrice", "%CLEAR%", "SelectProductItems");
            GDBaseActivity.setTextView(sessionContext, vwProductDescription, null, "ProductDescription", "%CLEAR%", "SelectProductItems");

            LinearLayout linearLayout = view.findViewById(GDDialogBuilder.getDialogResource(sessionContext, "select_product_item_first_row"));
            // Emptying the row first detaches title and price if they are its children, because
            // addView refuses a view that already has a parent.
            linearLayout.removeAllViewsInLayout();
            // Child order follows shouldReverseToRTL: in the reversed case price comes first and
            // title second.
            if (GDBaseActivity.shouldReverseToRTL(sessionContext)) {
                linearLayout.addView(vwProductPrice);
                linearLayout.addView(vwProductTitle);
            } else {
                linearLayout.addView(vwProductTitle);
                linearLayout.addView(vwProductPrice);
            }

            // Alignment follows isRTL, separately from the child order: title and description
            // align to the reading start side and price to the opposite side.
            if (configurations().isRTL()) {
                vwProductTitle.setGravity(Gravity.RIGHT);
                vwProductPrice.setGravity(Gravity.LEFT);
                vwProductDescription.setGravity(Gravity.RIGHT);
            } else {
                vwProductTitle.setGravity(Gravity.LEFT);
                vwProductPrice.setGravity(Gravity.RIGHT);
                vwProductDescription.setGravity(Gravity.LEFT);
            }
        } catch(GDException e) {
            // A lookup failure is only logged. Views assigned before it keep their state, and the
            // rest stay null.
            sessionContext.LogError("GDProductItem: getDialogResource throwed exception: " + e.getLocalizedMessage());
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Joins title and description, for example Gold / Monthly; the price is left out.
        return vwProductTitle.getText() + " / " + vwProductDescription.getText();
    }

    /**
     * The parameter order differs from the on-screen order: title, description, then price.
     */
    public void setText(String productTitle, String productDescription, String productPrice) {
        vwProductTitle.setText(productTitle);
        vwProductPrice.setText(productPrice);
        vwProductDescription.setText(productDescription);
    }

    //setting the color for all text views at once.
    public void setTextColor(int color) {
        vwProductTitle.setTextColor(color);
        vwProductPrice.setTextColor(color);
        vwProductDescription.setTextColor(color);
    }
}
