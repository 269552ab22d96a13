/*
 * Shows a dialog listing subscription products, with subscription headers, from which the user
 * picks one to buy. The session context and the subscriptions must be set before the dialog is
 * created, because onCreateDialog reads both. GDProductListAdapter flattens the subscriptions into
 * one list of rows and keeps the picked row in selectedPosition: the list's click handler sets it,
 * and the purchase button reads it. The listener receives the picked product from the purchase
 * button, or null on Cancel, the back key or a touch outside.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDPurchaseProductSelectedListener;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDStoreProduct;
import com.galvivan.basecomponents.GDSubscription;
import com.galvivan.basecomponents.GDSubscriptionProduct;

import java.util.ArrayList;

public class GDSelectPurchaseProduct
        extends DialogFragment
{
    protected GDAndroidSessionContext sessionContext;

    ArrayList<GDSubscription> subscriptions = null;
    public GDPurchaseProductSelectedListener listener = null;
    ListView listView;
    GDProductListAdapter listAdapter;
    Button purchaseButton = null;


    public void setSessionContext( GDSessionContext sessionContext)
    {
        // The cast throws ClassCastException unless the context is a GDAndroidSessionContext.
        this.sessionContext = (GDAndroidSessionContext) sessionContext;
    }
    protected GDAndroidConfigurations configurations() { return sessionContext.configurations(); }

    public void setSubscriptions( ArrayList<GDSubscription> subscriptions)
    {
        // A null list is ignored, so any list set earlier is kept.
        if (subscriptions == null) return;
        this.subscriptions = new ArrayList<>();
        StringBuilder emptySubscriptionsBuilder = new StringBuilder();
        int subscriptionsProductsTotal = 0;

        // Null entries and subscriptions with no products are dropped. The names of the
        // product-less ones are joined with ", " for the log message.
        for ( GDSubscription subscription: subscriptions)
        {
            if ( subscription == null) continue;
            ArrayList<GDSubscriptionProduct> products = subscription.getSubscriptionProducts();
            if (( products == null) || ( products.isEmpty()))
            {
                if ( emptySubscriptionsBuilder.length() > 0) emptySubscriptionsBuilder.append( ", ");
                emptySubscriptionsBuilder.append( subscription.name);
                continue;
            }
            this.subscriptions.add( subscription);
            subscriptionsProductsTotal += products.size();
        }

        // The total is 0 only when no subscription was kept, which also leaves onCreateDialog with
        // nothing to list. sessionContext must already be set for this log call.
        if ( subscriptionsProductsTotal == 0)
        {
            sessionContext.LogError( "GDSelectPurchaseProduct: subscriptions "+ emptySubscriptionsBuilder + " doesn't contain any products.");
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        GDDialogBuilder builder = new GDDialogBuilder( sessionContext, activity);

        // When there is nothing to list or no listener to report to, an empty dialog from the
        // builder is returned.
        if ((activity == null) || ( subscriptions == null) || ( subscriptions.isEmpty()) || ( listener == null))
        {
            // The static logger covers the case where setSessionContext was never called.
            if ( sessionContext != null)
                sessionContext.LogError( "GDSelectPurchaseProduct: subscriptions or listener missing");
            else
                GDConfigurations.staticLogError( null,"GDSelectPurchaseProduct: subscriptions or listener missing");
            return builder.create();
        }

        listAdapter = new GDProductListAdapter( activity, subscriptions);

        builder.setTitle("%SelectPurchaseProductTitle%");
        builder.setPositiveButton("%PressToPurchase%", (dialog, id) ->
        {
            if ( listener == null)
            {
                sessionContext.LogError("GDSelectPurchaseProduct: PositiveButton onClick with no listener");
                return;
            }

            // Nothing is reported while no row is picked; the type check also rules out a header
            // position.
            if ( listAdapter.selectedPosition != -1)
            {
                Object item = listAdapter.getItem( listAdapter.selectedPosition);
                if ( item instanceof GDSubscriptionProduct)
                    listener.onPurchaseProductSelected((GDSubscriptionProduct) item);
            }
        });
        // Cancel reports a null product, so the caller learns the dialog closed without a choice.
        builder.setNegativeButton("%Cancel%", (dialog, id) ->
        {
            if (listener != null)
                listener.onPurchaseProductSelected( null);
        });

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = null;

        try
        {
            // Layouts and view ids are resolved by name through GDDialogBuilder, which can throw
            // the GDException caught below.
            view = inflater.inflate( GDDialogBuilder.getDialogResource( sessionContext, "select_product_layout"), null, false);
            builder.setView( view);

            view.setBackground( new ColorDrawable( configurations().getColorElement("ModalBK")));

            listView = view.findViewById(GDDialogBuilder.getDialogResource(sessionContext, "select_product_item_list"));

            listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter( listAdapter);
            listView.setOnItemClickListener((parent, selectedView, position, id) ->
            {
                // Header rows cannot be picked. Redrawing moves the selection border to the new
                // row, as getView draws the border from selectedPosition.
                if ( listAdapter.getItem( position) instanceof GDSubscriptionProduct)
                {
                    listAdapter.selectedPosition = position;
                    listAdapter.notifyDataSetChanged();

                    // purchaseButton is assigned only when the dialog is shown, hence the null
                    // check.
                    if ( purchaseButton != null)
                        sessionContext.setButton(purchaseButton, true);
                }
            });
        }
        catch ( GDException ex)
        {
            // On failure the dialog is still created, but without the product list.
            sessionContext.LogError( ex);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((dialogInterface) ->
        {
            // The purchase button is passed false here and true by the item click once a product
            // row is picked; the cancel button gets true at once.
            purchaseButton = dialog.getButton( AlertDialog.BUTTON_POSITIVE);
            sessionContext.setButton(purchaseButton,false);

            Button cancelButton = dialog.getButton( AlertDialog.BUTTON_NEGATIVE);
            sessionContext.setButton(cancelButton,true);
        });

        return dialog;
    }

    @Override
    public void onCancel( DialogInterface dialog)
    {
        super.onCancel( dialog);
        // Back key or a touch outside: reported as Cancel is, with a null product.
        if (listener != null)
            listener.onPurchaseProductSelected( null);
    }


    /**
     * Flattens the subscriptions into one list of rows. Each subscription gets a header row only
     * when there is more than one subscription, followed by its products that have a loaded store
     * product. With subscriptions A (two products) and B (one), the rows are A, a1, a2, B, b1;
     * with A alone, they are just a1, a2.
     */
    public class GDProductListAdapter
            extends BaseAdapter
    {
        final ArrayList<GDSubscription> subscriptions;
        final ArrayList<Object> items;

        final int VIEW_TYPE_SUBSCRIPTION = 0;
        final int VIEW_TYPE_PRODUCT = 1;

        protected final Context context;
        /**
         * Row position of the picked product, or -1 while none is picked; set by the dialog's item
         * click handler.
         */
        int selectedPosition = -1;

        /**
         * Colour names cycled by product index to alternate the row backgrounds.
         */
        final String[] productBackground = new String[] {"SequenceSelectedBK0", "SequenceSelectedBK1", "SequenceSelectedBK2"};

        public GDProductListAdapter(Context context, ArrayList<GDSubscription> subscriptions)
        {
            super();
            this.context = context;
            this.subscriptions = subscriptions;

            items = new ArrayList<>();
            for ( GDSubscription subscription: subscriptions)
            {
                // A header is added only when there is more than one subscription.
                if ( subscriptions.size() > 1)
                    items.add( subscription);
                // A product whose store product is not loaded yet gets no row, as getView has
                // nothing to show for it.
                for ( GDSubscriptionProduct product: subscription.getSubscriptionProducts())
                    if ( product.storeProduct != null)
                        items.add( product);
            }
        }

        @Override
        public int getViewTypeCount()
        {
            // Must match the two VIEW_TYPE constants, so ListView keeps header and product views
            // apart when recycling.
            return 2;  // items and header
        }

        @Override
        public int getCount()
        {
            if ( items != null) return items.size();
            return 0;
        }

        @Override
        public int getItemViewType( int position)
        {
            if (( items == null) || ( position >= items.size()))
            {
                sessionContext.LogError("GDSelectPurchaseProduct getItem: bad position="+ position + " size()="+ getCount());
                // -1 is returned for a position past the end or an item of neither type.
                return -1;
            }
            Object item = items.get( position);
            if ( item instanceof GDSubscription)
                return VIEW_TYPE_SUBSCRIPTION;
            if ( item instanceof GDSubscriptionProduct)
                return VIEW_TYPE_PRODUCT;
            return -1;
        }

        @Override
        public long getItemId( int position)
        {
            // Every row reports id 0; the dialog works with positions instead.
            return 0;
        }

        @Override
        public Object getItem( int position)
        {
            if ( items == null)
            {
                sessionContext.LogError("GDSelectPurchaseProduct getItem (pos="+ position + "): no subscription products.");
                return null;
            }
            if (( position < 0) || ( position >= getCount()))
            {
                sessionContext.LogError("GDSelectPurchaseProduct getItem: bad position="+ position + " size()="+ getCount());
                return null;
            }
            return items.get( position);
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent)
        {
            // An out-of-range position gets the recycled view back unchanged.
            if (( subscriptions == null) || ( position < 0) || ( position >= getCount()))
                return convertView;

            View view;

            Object object = getItem( position);
            // Header rows always inflate a fresh view and ignore convertView.
            if ( object instanceof GDSubscription)
            {
                GDSubscription subscription = (GDSubscription) object;
                try
                {
                    LayoutInflater inflater = LayoutInflater.from( context);
                    view = inflater.inflate(GDDialogBuilder.getDialogResource(sessionContext, "select_product_header_layout"), parent, false);
                    if (view == null)
                        throw new GDException(sessionContext, "inflater returned null");

                    view.setBackgroundColor( configurations().getColorElement( "SelectProductHeaderBK"));
                    view.setId( position);

                    TextView textView = view.findViewById( GDDialogBuilder.getDialogResource( sessionContext, "id_subscription_name"));

                    GDBaseActivity.setTextView( sessionContext, textView, subscription.getLanguageName(),  "SelectProductHeader",
                            "%CLEAR%", "SelectProductHeader");
                    textView.setGravity( configurations().getGravity());
                }
                catch (GDException ex)
                {
                    sessionContext.LogError("GDSelectPurchaseProduct: failed inflating layout 'select_product_header_layout'. error: " + ex.getLocalizedMessage());
                    return null;
                }
            }
            else if ( object instanceof GDSubscriptionProduct)
            {
                GDSubscriptionProduct subscriptionProduct = (GDSubscriptionProduct) object;
                GDStoreProduct product = subscriptionProduct.storeProduct;
                if ( product == null)
                {
                    sessionContext.LogError("GDSelectPurchaseProduct: subscription product has got no storeProduct: "+ subscriptionProduct);
                    return null;
                }

                GDProductItem productItem;
                // ListView passes back only a convertView of the same view type, so a recycled
                // view here is a product row whose tag holds its GDProductItem.
                if ( convertView == null)
                {
                    try
                    {
                        LayoutInflater inflater = LayoutInflater.from( context);
                        view = inflater.inflate(GDDialogBuilder.getDialogResource(sessionContext, "select_product_item_layout"), parent, false);
                        if ( view == null)
                            throw new GDException( sessionContext,"inflater returned null");

                        view.setId( position);
                        productItem = new GDProductItem( getActivity(), sessionContext, view);
                        view.setTag( productItem);
                    }
                    catch (GDException ex)
                    {
                        sessionContext.LogError("GDSelectPurchaseProduct: failed inflating layout 'select_product_item_layout'. error: " + ex.getLocalizedMessage());
                        return null;
                    }
                }
                else
                {
                    view = convertView;
                    productItem = (GDProductItem) view.getTag();
                }

                if ( productItem == null)
                {
                    sessionContext.LogError("GDSelectPurchaseProduct: productItem is null");
                    return null;
                }

                String title = configurations().getLanguageItem("Subscriptions", "SubscriptionProduct",
                        subscriptionProduct.productName, "<title>", false);
                // Configured text for this product name comes first; on a lookup error or an empty
                // string, the store's own title is used. The description below follows the same
                // rule, while the price always comes from the store product.
                if ( GDConfigurations.isError( title) || title.isEmpty()) title = product.getTitle();

                String description = configurations().getLanguageItem("Subscriptions", "SubscriptionProduct",
                        subscriptionProduct.productName, "<description>", false);
                if ( GDConfigurations.isError( description) || description.isEmpty()) description = product.getDescription();

                String priceDescription = product.getPrice();

                productItem.setText( title, description, priceDescription);
                // If a lookup here fails, the row keeps the background it already had.
                try
                {
                    LinearLayout linearLayout = (LinearLayout) view.findViewById( GDDialogBuilder.getDialogResource( sessionContext, "id_product_layout"));

                    // The colour is chosen by product index rather than row position; index 4, for
                    // example, gives 4 % 3 = 1, so SequenceSelectedBK1.
                    String backgroundBK = productBackground[ subscriptionProduct.index % productBackground.length];
                    // Only the picked row gets a border colour; the others pass null.
                    String borderColor = (position == selectedPosition) ? "SelectedProductItemBorder" : null;
                    // Corner radius 0, and a border width of 2 dp converted to pixels.
                    GradientDrawable drawable = sessionContext.cornerRadiusBackground( backgroundBK, 0, borderColor, sessionContext.convertDPtoP(2.0));

                    linearLayout.setBackground( drawable);
                }
                catch (GDException ignored)
                {
                }
            }
            else
            {
                // Rows are only subscriptions or products, so any other item is logged.
                sessionContext.LogError( "GDSelectPurchaseProduct: got unexpected item for position "+ position + " = "+ object);
                return null;
            }

            return view;
        }
    }
}
