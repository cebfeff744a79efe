/*
 * onCreate reads an optional plan name from the launch bundle, binds and styles the views, fills
 * the plan list from the subscription SKUs, asks the store for prices and starts a verify request.
 * The status shown always comes from getSubscriptionStatus, so verify results, resumes and
 * purchases all redraw through updateStatusView, which also rebinds every plan row. A Subscribe
 * tap must pass checks for network, email sign-in, an already active plan and a known store price
 * before PurchaseHandler is called. At most one verify task runs at a time, and it is cancelled on
 * destroy.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.BookShelf;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.InAppProductIds;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseHandler;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

/**
 * Shelf subscription screen: shows the user's subscription state (checked with the server through
 * subscription/verify and kept in the BookShelf table and prefs, as the detail page does) and one
 * row per subscription plan of the shelf (inapp/Subscription.json) with its store price. Subscribe
 * buys the plan through PurchaseHandler; PurchaseHandler calls resetSubscriptionView once the
 * purchase is saved on the server.
 */
public class SubscriptionActivity extends PapyrusBaseLibraryActivity {

    /**
     * Values of the BookShelf table's SubscriptionStatus and of the subscription pref; 0 means not
     * known yet.
     */
    public static final int SUBSCRIPTION_STATUS_ACTIVE = 1;
    /**
     * Statuses are compared only with these two values, so any other value read from the row or
     * the pref counts as not active.
     */
    public static final int SUBSCRIPTION_STATUS_INACTIVE = 2;

    private static final String TAG = "SubscriptionActivity";

    private FrameLayout fltopbar;
    private ImageView ivHeaderBG, ivBack, ivBackground;
    private PTextView tvHeader, tvStatus, tvExpiry, tvEmpty;
    private ProgressBar pddialog;
    private RecyclerView rvSubscriptions;

    private ArrayList<String> arrPlanSkus = new ArrayList<String>();
    private PlanAdapter planAdapter;
    private VerifySubscriptionAsync verifySubscriptionAsync;
    /**
     * Holds the last path segment of the navigation URL when that segment is not the bare
     * subscribe one; loadPlans matches it against plan types and SKUs, ignoring case.
     */
    private String navigationPlan = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }
        setContentView(R.layout.subscription_activity);
        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);

        // readNavigationUrl must run before loadPlans, which scrolls to the plan it found, and
        // init must run before configUI and loadPlans, which use the views and the adapter it
        // creates.
        readNavigationUrl();
        init();
        configUI();
        loadPlans();

        // prices of the plans come from the store; rows show them once they are known
        if (BookShelfTheme.ENABLE_INAPPPURCHASE) {
            // A failure to load prices is only logged: rows then show the unavailable text, and
            // Subscribe refuses the plan until its price is known.
            try {
                ProductPriceHandler.initSubscriptionProductInfo(this);
            } catch (Exception e) {
                Utils.Logd(TAG, "subscription prices :- " + e.getLocalizedMessage());
            }
        }
        // Runs last, so the adapter and views used by updateStatusView already exist.
        resetSubscriptionView();
    }

    /**
     * A deep link like papertrell://navigatetoshelf/subscribe/monthly names the plan to show
     * first.
     */
    private void readNavigationUrl() {
        Bundle extras = getIntent().getBundleExtra("BundleExtra");
        if (extras == null || !extras.containsKey("NAVIGATION_URL")) {
            return;
        }
        // String.valueOf accepts an extra of any type.
        String url = String.valueOf(extras.get("NAVIGATION_URL"));
        try {
            Uri uri = Uri.parse(url);
            String lastSegment = uri.getLastPathSegment();
            // Example: a URL ending in /subscribe/monthly gives monthly, while one ending in
            // /subscribe names no plan and leaves navigationPlan null.
            if (lastSegment != null && !lastSegment.equalsIgnoreCase("subscribe")) {
                navigationPlan = lastSegment;
            }
        } catch (Exception e) {
            Utils.Logd(TAG, "navigation url :- " + url);
        }
    }

    private void init() {
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvHeader = (PTextView) findViewById(R.id.tvHeader);
        tvStatus = (PTextView) findViewById(R.id.tvSubscriptionStatus);
        tvExpiry = (PTextView) findViewById(R.id.tvSubscriptionExpiry);
        tvEmpty = (PTextView) findViewById(R.id.tvEmpty);
        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        rvSubscriptions = (RecyclerView) findViewById(R.id.rvSubscriptions);

        rvSubscriptions.setLayoutManager(new LinearLayoutManager(this));
        planAdapter = new PlanAdapter();
        rvSubscriptions.setAdapter(planAdapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void configUI() {
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        tvHeader.setText(getResources().getString(R.string.bs_slide_menu_item_Subscription));
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        tvHeader.setTypeFace(6);
        // Brightness above 130 picks the white arrow and anything else the black one. The choice
        // is stored in the static BookShelfTheme.BTN_BACK, not only on this view.
        if (ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130) {
            BookShelfTheme.BTN_BACK = R.drawable.white_arrow;
        } else {
            BookShelfTheme.BTN_BACK = R.drawable.black_arrow;
        }
        ivBack.setImageDrawable(getResources().getDrawable(BookShelfTheme.BTN_BACK));

        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            // A value starting with # is parsed as a colour; anything else is a file name under
            // the bookshelf base directory, loaded at screen width.
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator
                        + BookShelfTheme.SHELF_BACKGROUND);
                new GlideLib(this, file, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, null);
            }
        }
        tvStatus.setTypeFace(6);
        tvExpiry.setTypeFace(5);
        tvEmpty.setTypeFace(5);
    }

    private void loadPlans() {
        arrPlanSkus.clear();
        arrPlanSkus.addAll(InAppProductIds.getAllSubscriptionProductSkuIds(this));
        planAdapter.notifyDataSetChanged();
        // The empty message shows when no subscription SKUs are configured.
        tvEmpty.setVisibility(arrPlanSkus.isEmpty() ? View.VISIBLE : View.GONE);

        // Scrolls to the first plan whose price type or SKU equals the navigation plan, ignoring
        // case; with no match the list stays at the top.
        if (navigationPlan != null) {
            for (int index = 0; index < arrPlanSkus.size(); index++) {
                String planType = InAppProductIds.getsubPricetype(arrPlanSkus.get(index));
                if (navigationPlan.equalsIgnoreCase(planType) || navigationPlan.equalsIgnoreCase(arrPlanSkus.get(index))) {
                    rvSubscriptions.scrollToPosition(index);
                    break;
                }
            }
        }
    }

    /**
     * Asks the server for the user's subscription again and redraws the status and the plans.
     */
    public void resetSubscriptionView() {
        updateStatusView();
        // The stored status is drawn first, so the screen shows something while offline or signed
        // out. The server is asked only when a user is signed in and a network is available.
        if (!MBlurbUtils.mbIsUserLoggedIn(this) || !Utils.checkNetworkStatus(this)) {
            return;
        }
        // A verify task that is still pending or running is kept instead of starting a second one;
        // a finished task is replaced.
        if (verifySubscriptionAsync != null && verifySubscriptionAsync.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        verifySubscriptionAsync = new VerifySubscriptionAsync();
        verifySubscriptionAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The BookShelf row of the current shelf wins; without one (or with an unknown status) the
     * pref is used.
     */
    private int getSubscriptionStatus() {
        // Example: a row with status 0, or no row at all, falls back to the pref, while a row with
        // 2 wins even if the pref holds 1. Database errors are logged and also fall back to the
        // pref.
        int status = 0;
        try {
            BookShelf bookShelf = bookShelfViewModel.getBookShelfByID(PapyrusConst.BOOK_SHELF_ID);
            if (bookShelf != null) {
                status = bookShelf.getSubscriptionStatus();
            }
        } catch (Exception e) {
            Utils.Logd(TAG, "subscription status :- " + e.getLocalizedMessage());
        }
        if (status != SUBSCRIPTION_STATUS_ACTIVE && status != SUBSCRIPTION_STATUS_INACTIVE) {
            status = SharedPref.getSubscriptionStatusPref(this);
        }
        return status;
    }

    private boolean isSubscriptionActive() {
        return getSubscriptionStatus() == SUBSCRIPTION_STATUS_ACTIVE;
    }

    private void updateStatusView() {
        int status = getSubscriptionStatus();
        tvExpiry.setVisibility(View.GONE);
        // Users without email sign-in see the sign-in message whatever the stored status is, and
        // no expiry.
        if (!MBlurbUtils.isLoggedInWithEmail(this)) {
            tvStatus.setText(getResources().getString(R.string.bs_subscription_sign_in_msg));
        } else if (status == SUBSCRIPTION_STATUS_ACTIVE) {
            tvStatus.setText(getResources().getString(R.string.bs_subscription_active_msg));
            String expiryDate = SharedPref.getSubscriptionExpiryDatePref(this);
            // The expiry line shows only for an active plan with a non-empty stored date.
            if (expiryDate != null && expiryDate.length() > 0) {
                tvExpiry.setText(String.format(getResources().getString(R.string.bs_subscription_valid_until), expiryDate));
                tvExpiry.setVisibility(View.VISIBLE);
            }
        } else {
            tvStatus.setText(getResources().getString(R.string.bs_subscription_inactive_msg));
        }
        // Rows are rebound because their Subscribe buttons depend on the status.
        planAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the verify result (StatusCode, Status, StartDate, ExpiryDate, Message) in the prefs
     * and the shelf's BookShelf row. A status other than ACTIVE or INACTIVE is stored as 0.
     */
    private void storeSubscriptionStatus(String[] result) {
        int subscriptionStatus = 0;
        String subscriptionExpiry = "";
        String subscriptionStart = "";
        // An unknown Status leaves every pref unchanged, and INACTIVE keeps the old expiry and
        // start prefs.
        if ("ACTIVE".equalsIgnoreCase(result[1])) {
            subscriptionStatus = SUBSCRIPTION_STATUS_ACTIVE;
            subscriptionStart = result[2];
            subscriptionExpiry = result[3];
            SharedPref.saveSubscriptionStatusPref(this, subscriptionStatus);
            SharedPref.saveSubscriptionExpiryDatePref(this, subscriptionExpiry);
            SharedPref.saveSubscriptionStartDatePref(this, subscriptionStart);
        } else if ("INACTIVE".equalsIgnoreCase(result[1])) {
            subscriptionStatus = SUBSCRIPTION_STATUS_INACTIVE;
            SharedPref.saveSubscriptionStatusPref(this, subscriptionStatus);
        }

        BookShelf bookShelf = new BookShelf();
        bookShelf.setBookShelfId(PapyrusConst.BOOK_SHELF_ID);
        bookShelf.setSubscriptionStatus(subscriptionStatus);
        bookShelf.setSubscriptionStartDate(subscriptionStart);
        bookShelf.setSubscriptionExpiryDate(subscriptionExpiry);
        // Insert is tried first, and a negative result makes the code update the shelf's row with
        // the same values instead.
        if (bookShelfViewModel.insertBookShelf(bookShelf) < 0) {
            bookShelfViewModel.updateBookShelf(bookShelf);
        }
    }

    private void onSubscribeClicked(String planSku) {
        // Each failed check ends the click with a toast or the login screen, and the purchase
        // starts only when every check passes.
        if (!Utils.checkNetworkAndShowToast(this, true)) {
            return;
        }
        // a subscription belongs to an account, so it is bought by a user signed in with email
        if (!MBlurbUtils.isLoggedInWithEmail(this)) {
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess", SubscriptionActivity.class.getCanonicalName());
            CustomBookShelfUtils.showLoginScreen(this, bundle);
            return;
        }
        if (isSubscriptionActive()) {
            Toast.makeText(this, getResources().getString(R.string.bs_subscription_active_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // without the store's product details there is nothing the store could sell
        if (ProductPriceHandler.getInAppSubscriptionproductPrice(this, planSku) == null) {
            Toast.makeText(this, getResources().getString(R.string.bs_subscription_not_available), Toast.LENGTH_SHORT).show();
            return;
        }
        new PurchaseHandler(this, planSku).purchaseItem(true);
    }

    private String getPlanName(String planSku) {
        String planType = InAppProductIds.getsubPricetype(planSku);
        if (planType == null || planType.length() == 0) {
            return planSku;
        }
        // plans are keyed by their length in months
        if (planType.matches("[0-9]+")) {
            // The regex admits digits only, so parseInt gets a number string. Example: type 12
            // gives the plural text for 12 months, while a word type such as monthly becomes
            // Monthly.
            int months = Integer.parseInt(planType);
            return getResources().getQuantityString(R.plurals.bs_subscription_months, months, months);
        }
        // English case rules keep the capitalised first letter from depending on the device
        // locale.
        return planType.substring(0, 1).toUpperCase(Locale.ENGLISH) + planType.substring(1);
    }

    /**
     * The struck-through price of a plan as given by the shelf settings (InappPurchaseableItems,
     * stored per product and currency), or null.
     */
    private String getStrikedPrice(String planSku) {
        String currencyCode = ProductPriceHandler.getCurrencyCode();
        // Without a currency from the store there is no key to look up, so no struck price is
        // shown.
        if (currencyCode == null || currencyCode.length() == 0) {
            return null;
        }
        // The key uses the SKU first and then the price type: for a SKU of type 12 with currency
        // USD, the keys tried are the SKU plus _USD and then 12_USD.
        String price = SharedPref.getValueSubscriptions(this, planSku + "_" + currencyCode, "");
        if (price == null || price.length() == 0) {
            String planType = InAppProductIds.getsubPricetype(planSku);
            price = SharedPref.getValueSubscriptions(this, planType + "_" + currencyCode, "");
        }
        return (price == null || price.length() == 0) ? null : price;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Store resume errors are only logged, so the status view still refreshes.
            InAppPurchase.getInstance().onResumeInApp();
        } catch (Exception e) {
            Utils.Logd(TAG, "onResumeInApp :- " + e.getLocalizedMessage());
        }
        // Redraws from stored state only; no new verify request is started here.
        updateStatusView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the shared InAppPurchase instance, whatever its
        // request code.
        InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (verifySubscriptionAsync != null) {
            // cancel(true) also interrupts a running request thread, and a cancelled AsyncTask
            // never reaches onPostExecute.
            verifySubscriptionAsync.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish, so the back transition replaces the default exit animation.
        overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
    }

    private class VerifySubscriptionAsync extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPreExecute() {
            pddialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            String[] result = null;
            // Runs on a worker thread with the shared access token. A null stream leaves result
            // null, and nothing is stored.
            InputStream is = SocialLayer.verifySubscrition(MBConst.ACCESS_TOKEN);
            if (is != null) {
                // Node values come back in this order, so index 1 is Status, 2 is StartDate and 3
                // is ExpiryDate, which storeSubscriptionStatus relies on.
                String[] elementList = {"StatusCode", "Status", "StartDate", "ExpiryDate", "Message"};
                result = XMLUtils.getDocNodeValue(is, elementList, false);
                // At least four values are needed before storing, since indexes up to 3 are read.
                if (result != null && result.length > 3) {
                    storeSubscriptionStatus(result);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // A finishing activity skips the UI update. Otherwise the spinner hides and the status
            // redraws, even when the request failed.
            if (isFinishing()) {
                return;
            }
            pddialog.setVisibility(View.GONE);
            updateStatusView();
        }
    }

    private class PlanAdapter extends RecyclerView.Adapter<SubsMenuItemViewHolder> {

        @Override
        public SubsMenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item_view, parent, false);
            return new SubsMenuItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SubsMenuItemViewHolder holder, int position) {
            final String planSku = arrPlanSkus.get(position);
            holder.tvSubsType.setText(getPlanName(planSku));

            // Null until store prices arrive, and shown then as the unavailable text; the row
            // picks up the price on its next rebind.
            String price = ProductPriceHandler.getInAppSubscriptionproductPrice(SubscriptionActivity.this, planSku);
            holder.tvSubsPrice.setText(price != null ? price
                    : getResources().getString(R.string.bs_subscription_price_unavailable));

            String strikedPrice = getStrikedPrice(planSku);
            if (strikedPrice != null) {
                holder.tvDiscount.setText(strikedPrice);
                // The strike flag is added to the view's existing flags, and the discount view
                // shows only when a struck price exists.
                holder.tvDiscount.setPaintFlags(holder.tvDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvDiscount.setVisibility(View.VISIBLE);
            } else {
                holder.tvDiscount.setVisibility(View.GONE);
            }

            // Every row reads the status again, so while a plan is active all Subscribe buttons
            // show the subscribed text and are disabled.
            boolean isActive = isSubscriptionActive();
            holder.btnSubscribe.setText(getResources().getString(isActive ? R.string.bs_subscription_subscribed
                    : R.string.bs_subscription_subscribe));
            holder.btnSubscribe.setEnabled(!isActive);
            holder.btnSubscribe.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            holder.btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubscribeClicked(planSku);
                }
            });
        }

        @Override
        public int getItemCount() {
            return arrPlanSkus.size();
        }
    }
}
