/*
 * Inflates each app layout in a plain AppCompat activity and makes three kinds of check. Every
 * view id the code looks up must exist with the class it is cast to, certain views must sit
 * directly in a given parent, and the main layout has two further properties. LAYOUTS and PARENTS
 * are tables read by the single test. Each LAYOUTS row is a layout id followed by id/class pairs,
 * and each PARENTS row is a layout id, a parent id and child ids. A row with no pairs, such as
 * personal_day_energy_view, only has to inflate without error.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvivan.androidbase.GDButton;
import com.galvivan.androidbase.GDCircularProgressBar;
import com.galvivan.androidbase.GDClearableEditText;
import com.galvivan.androidbase.GDFeedbackRankView;
import com.galvivan.androidbase.GDHelperButton;
import com.galvivan.androidbase.GDLoaderView;
import com.galvivan.androidbase.GDRotatingImage;
import com.galvivan.androidbase.GDToolbar;
import com.galvivan.androidbase.GDWebView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric lets layouts inflate against the app's real resources without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GDLayoutsTest {

    // Per layout: the ids the code looks up, each with the class it casts the view to.
    static final Object[][] LAYOUTS = {
        {R.layout.activity_main, R.id.activityLayout, ConstraintLayout.class, R.id.headerLayout, LinearLayout.class,
            R.id.menuLayout, GDMainMenu.class, R.id.ivMenu, ImageView.class, R.id.ivSelectFocus, ImageView.class,
            R.id.tvAppName, TextView.class, R.id.btHelper, GDHelperButton.class, R.id.ivLogo, ImageView.class,
            R.id.yearMonthLayout, LinearLayout.class, R.id.yearDescriptionView, GDDayDescriptionView.class,
            R.id.monthDescriptionView, GDDayDescriptionView.class, R.id.dayDescriptionView, GDDayDescriptionView.class,
            R.id.activityFocusTitleAndLegend, ConstraintLayout.class, R.id.tvActivityFocusTitle, TextView.class,
            R.id.month_view, GDMonthView.class, R.id.swipeHelperLeftRight, ImageView.class,
            R.id.swipeHelperUpDown, ImageView.class, R.id.tbBottom, GDToolbar.class, R.id.loaderLayout, GDLoaderView.class,
            R.id.tv_application_name, TextView.class, R.id.tv_loading_progress, TextView.class,
            R.id.vwCircularProgressBar, GDCircularProgressBar.class},
        {R.layout.daily_view, R.id.activityLayout, ConstraintLayout.class, R.id.dailyViewMainLayout, LinearLayout.class,
            R.id.dayDescriptionView, GDDayDescriptionView.class, R.id.hourDescriptionView, GDDayDescriptionView.class,
            R.id.hoursQualityList, ListView.class, R.id.tbBottom, GDToolbar.class, R.id.btHelper, GDHelperButton.class},
        {R.layout.day_quality_view, R.id.activityLayout, ConstraintLayout.class, R.id.dayQualityView, GDDayQualityView.class,
            R.id.loaderImage, GDRotatingImage.class, R.id.tbBottom, GDToolbar.class, R.id.btHelper, GDHelperButton.class},
        {R.layout.web_content_layout, R.id.activityLayout, ConstraintLayout.class, R.id.webContentView, GDWebView.class,
            R.id.loaderImage, GDRotatingImage.class, R.id.tbBottom, GDToolbar.class},
        {R.layout.personal_day_energy_view},
        {R.layout.dialog_title, R.id.dialog_title_icon, ImageView.class, R.id.dialog_title_text, TextView.class},
        {R.layout.select_date_dialog, R.id.yearMonthDescription, LinearLayout.class,
            R.id.yearDescriptionView, GDDayDescriptionView.class, R.id.monthDescriptionView, GDDayDescriptionView.class,
            R.id.dayDescriptionView, GDDayDescriptionView.class, R.id.datePicker, DatePicker.class,
            R.id.btn_select_date, GDButton.class, R.id.currentSubscription, TextView.class, R.id.btHelper, GDHelperButton.class},
        {R.layout.select_focus_dialog, R.id.select_focus_active, SwitchMaterial.class,
            R.id.select_focus_layout, ConstraintLayout.class, R.id.select_focus_spinner, Spinner.class,
            R.id.select_focus_description, TextView.class, R.id.select_focus_suggestions_layout, LinearLayout.class,
            R.id.select_focus_suggestions_text, TextView.class, R.id.select_focus_suggestions_button, GDButton.class,
            R.id.btn_select_focus, GDButton.class},
        {R.layout.feedback_layout, R.id.vwFeedbackRank, GDFeedbackRankView.class, R.id.tvCommentLikeTitle, TextView.class,
            R.id.etCommentLike, GDClearableEditText.class, R.id.tvCommentImproveTitle, TextView.class,
            R.id.etCommentImprove, GDClearableEditText.class},
        {R.layout.privacy_terms_layout, R.id.tvViewPrivacyPolicy, TextView.class, R.id.ivLogo, ImageView.class},
        {R.layout.select_product_layout, R.id.select_product_item_list, ListView.class},
        {R.layout.select_product_header_layout, R.id.subscription_name, TextView.class},
        {R.layout.select_product_item_layout, R.id.product_layout, LinearLayout.class,
            R.id.select_product_item_first_row, LinearLayout.class, R.id.product_title, TextView.class,
            R.id.product_price, TextView.class, R.id.product_description, TextView.class},
    };

    /**
     * Each row holds a layout, a parent id and then children; parent id 0 stands for the inflated
     * root, as used for dialog_title.
     */
    static final int[][] PARENTS = {
        {R.layout.activity_main, R.id.headerLayout, R.id.ivMenu, R.id.ivSelectFocus, R.id.tvAppName, R.id.btHelper, R.id.ivLogo},
        {R.layout.activity_main, R.id.yearMonthLayout, R.id.yearDescriptionView, R.id.monthDescriptionView},
        {R.layout.daily_view, R.id.headerLayout, R.id.ivMenu, R.id.tvAppName, R.id.btHelper, R.id.ivLogo},
        {R.layout.day_quality_view, R.id.headerLayout, R.id.ivMenu, R.id.tvAppName, R.id.btHelper, R.id.ivLogo},
        {R.layout.dialog_title, 0, R.id.dialog_title_icon, R.id.dialog_title_text},
        {R.layout.select_date_dialog, R.id.yearMonthDescription, R.id.yearDescriptionView, R.id.monthDescriptionView},
        {R.layout.select_focus_dialog, R.id.select_focus_suggestions_layout, R.id.select_focus_suggestions_text,
            R.id.select_focus_suggestions_button},
        {R.layout.select_product_item_layout, R.id.select_product_item_first_row, R.id.product_title, R.id.product_price},
    };

    @Test
    public void layoutsInflateWithTheViewsAndRelationsTheCodeNeeds() {
        // A set-up activity gives the inflater a themed context for the widgets in these layouts.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Object[] layout : LAYOUTS) {
            // Inflated with no parent, so the root's layout params are not applied; only the view
            // tree matters here.
            View root = inflater.inflate((Integer) layout[0], null);
            // Ids sit at odd indexes and their classes at the following even ones. For the
            // daily_view row, i=1 reads activityLayout and i+1=2 reads ConstraintLayout.
            for (int i = 1; i < layout.length; i += 2) {
                // The resource entry name becomes the failure message, naming the id that failed.
                String name = activity.getResources().getResourceEntryName((Integer) layout[i]);
                // isInstance is false for null, so a missing id fails just like a wrong class.
                assertTrue(name, ((Class<?>) layout[i + 1]).isInstance(root.findViewById((Integer) layout[i])));
            }
        }

        // The code re-adds these views into their parent (0: the root), so each must be a direct child of it.
        for (int[] p : PARENTS) {
            // Each row inflates its layout afresh, so rows naming the same layout don't share
            // views.
            View root = inflater.inflate(p[0], null);
            // If the parent id is absent, parent is null and every child check below fails against
            // the child's real parent.
            View parent = p[1] == 0 ? root : root.findViewById(p[1]);
            // Children start at index 2; each child's direct parent must be exactly this view, not
            // a deeper container.
            for (int i = 2; i < p.length; i++)
                assertEquals(activity.getResources().getResourceEntryName(p[i]), parent, root.findViewById(p[i]).getParent());
        }
        // A new copy of the main layout, untouched by the loops above.
        View main = inflater.inflate(R.layout.activity_main, null);
        // The menu counts as open while visible; the helper button bounces by its fixed height.
        assertEquals(View.GONE, main.findViewById(R.id.menuLayout).getVisibility());
        // A positive height means a fixed size; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
        // negative and would fail.
        assertTrue(main.findViewById(R.id.btHelper).getLayoutParams().height > 0);
    }
}
