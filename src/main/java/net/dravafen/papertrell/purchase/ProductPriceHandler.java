/*
 * Fetches prices and details for one-time products and subscriptions through the InAppPurchase
 * wrapper, keeps them in static maps, and answers price and SKU lookups for book purchases. Each
 * init method stores the caller's Context, runs setUp, then requests product info. The
 * asynchronous result goes to productInfoReceived, which fills the maps and refreshes the stored
 * screen if it is a BookStoreActivity or SubscriptionActivity. The price getters fall back to JSON
 * cached in SharedPreferences while their map is still empty. isBookConsumable records the SKU and
 * credit count that getCurrentBookIDtoBuy and getCreditsRequired return later, so it must run
 * before those getters, and all of this state is static and shared by every caller.
 */
package net.dravafen.papertrell.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.SubscriptionActivity;
import net.dravafen.papertrell.inapp.common.IProductInfo;
import net.dravafen.papertrell.inapp.common.InAppPurchase;
import net.dravafen.papertrell.inapp.common.InAppPurchaseListener;
import net.dravafen.papertrell.inapp.common.InAppPurchaseResult;
import net.dravafen.papertrell.inapp.common.ProductInfo;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPriceHandler {

	/**
	 * Product id to formatted price for "inapp" products, filled by productInfoReceived or
	 * restored from the cached title price JSON.
	 */
	private static HashMap<String, String> hmapInAppProductPrice = new HashMap<String, String>();
	/**
	 * Product id to formatted price for "subs" products, restored from the cached subscription
	 * price JSON when empty.
	 */
	private static HashMap<String, String> hmapInAppSubsProductPrice = new HashMap<String, String>();
	/**
	 * Full ProductInfo per one-time product id, read by getInAppproductResp.
	 */
	private static HashMap<String, ProductInfo> hmapInAppProductJson= new HashMap<String, ProductInfo>();
	/**
	 * Full ProductInfo per subscription id, read by getInAppSubscriptionproductResp.
	 */
	private static HashMap<String, ProductInfo> hmapInAppSubProductJson= new HashMap<String, ProductInfo>();

	/**
	 * Keys are store SKUs that are matched by substring against trimmed book ids; the values are
	 * read as prices.
	 */
	private static  HashMap<String, String> playStoreResponse = new HashMap<String, String>();
	/**
	 * Written by isBookConsumable; stays "0" when neither a non-consumable match nor a price tier
	 * SKU is found.
	 */
	private static String currentBookIDtoBuy="0";
	/**
	 * Set by isBookConsumable on a non-consumable match and by getNonConsumableBookPrice, and kept
	 * between calls.
	 */
	private static String currentBookPricetoBuy = "0";
	/**
	 * The text after "tier" in the consumable SKU chosen by isBookConsumable, mapped by
	 * getCreditsRequired.
	 */
	private static String creditsRequired = "0";
	/**
	 * Context from the latest init call, used for error toasts and to pick the screen
	 * productInfoReceived refreshes, so a later init from another screen changes both.
	 */
	private static Context context = null;
	static BookView bookView;
	/**
	 * Taken from the first pricing phase of a subscription's first offer; stays empty until
	 * subscription info arrives.
	 */
	private static String currencyCode = "";
	
	/**
	 * Private so the class is only used through its static members.
	 */
	private ProductPriceHandler() {
	}

	/**
	 * Fetches one-time product info and, when getSubsInfoAsWell is true, subscription info too,
	 * delivered to productInfoReceived in one call.
	 */
	public static void init(Context context,boolean getSubsInfoAsWell) {
		ProductPriceHandler.context = context;
		inAppGetproductInfo(context,getSubsInfoAsWell);
	}

	public static void initSubscriptionProductInfo(Context context) {
		ProductPriceHandler.context = context;
		inAppSubscriptionGetproductInfo(context);
	}

	public static void initNonConsumableBooks(Context context) {
		ProductPriceHandler.context = context;
		inAppGetNonComsumableBooks(context);
	}

	/**
	 * When setup fails nothing happens: no request, no toast and no refresh.
	 */
	private static void inAppGetproductInfo(final Context mContext, final boolean getSubsInfoAsWell) {
		InAppPurchase.getInstance().setUp(mContext, null, new InAppPurchaseListener() {
			
			@Override
			public boolean launchAddAccount() {
				return false;
			}
			
			@Override
			public void onSetUpComplete(boolean isSetupSuccessful) {
				if (isSetupSuccessful) {

					final ArrayList<String> arrSKUS = InAppProductIds.getAllProductSkuIds(mContext);

					InAppPurchase.getInstance().getProductInfo(arrSKUS, "inapp", new IProductInfo() {
						
						@Override
						public void onProductInfoRecieved(final HashMap<String, ProductInfo> result) {

							// Subscription results are merged into the one-time result map so a
							// single productInfoReceived pass sees both, and a subscription id
							// equal to a one-time id replaces it. If the subscription request
							// fails, only the toast is shown and the one-time results are not
							// stored.
							if(getSubsInfoAsWell){
								InAppPurchase.getInstance().getProductInfo(InAppProductIds.getAllSubscriptionProductSkuIds(mContext), "subs", new IProductInfo() {
									
									@Override
									public void onProductInfoRecieved(HashMap<String, ProductInfo> result1) {
										result.putAll(result1);
										productInfoReceived(mContext,result);
									}
									
									@Override
									public void onError(String errorMessage) {
										// Toasts go to the saved static context, not mContext; a
										// null message shows nothing.
										if(errorMessage != null)
											Utils.showToast(context, errorMessage);
									}
								});
							}else{
								productInfoReceived(mContext,result);
							}
						}
						
						@Override
						public void onError(String errorMessage) {
							if(errorMessage != null)
								Utils.showToast(context, errorMessage);
						}
					});
				}
			}
			
			@Override
			public void onPurchaseComplete(InAppPurchaseResult result, boolean isSuccess) {
				
			}
		});
		
	}
	
	/**
	 * Empty until subscription product info has been received.
	 */
	public static String getCurrencyCode() {
		return currencyCode;
	}

	private static void setCurrencyCode(String currencyCode) {
		ProductPriceHandler.currencyCode = currencyCode;
	}

	/**
	 * Like inAppGetproductInfo but requests only the subscription SKUs.
	 */
	private static void inAppSubscriptionGetproductInfo(final Context mContext) {
		InAppPurchase.getInstance().setUp(mContext, null, new InAppPurchaseListener() {
			
			@Override
			public boolean launchAddAccount() {
				return false;
			}
			
			@Override
			public void onSetUpComplete(boolean isSetupSuccessful) {
				if (isSetupSuccessful) {

					final ArrayList<String> arrSKUS = InAppProductIds.getAllSubscriptionProductSkuIds(mContext);

					InAppPurchase.getInstance().getProductInfo(arrSKUS, "subs", new IProductInfo() {
						
						@Override
						public void onProductInfoRecieved(HashMap<String, ProductInfo> result) {
							productInfoReceived(mContext,result);
						}
						
						@Override
						public void onError(String errorMessage) {
							if(errorMessage != null)
								Utils.showToast(context, errorMessage);
						}
					});
				}
			}
			
			@Override
			public void onPurchaseComplete(InAppPurchaseResult result, boolean isSuccess) {
				
			}
		});
	}
	
	/**
	 * Stores each non-null ProductInfo by item type, compared case-insensitively, and skips types
	 * other than "inapp" and "subs". A repeated id overwrites its earlier price and details, and
	 * the maps are only added to, so prices from earlier fetches stay.
	 */
	private static void productInfoReceived(Context mContext, HashMap<String, ProductInfo> result){
		for (Map.Entry<String, ProductInfo> entry : result.entrySet()) {

			String productId = entry.getKey();
			ProductInfo productInfo = entry.getValue();

			if (productInfo != null){

				Utils.Logd("InApp", "by tove Response from play --> " + productId + " : " + productInfo.getPrice());
				if (productInfo.getItemType().equalsIgnoreCase("inapp")){
					hmapInAppProductPrice.put(productId, productInfo.getPrice());
					hmapInAppProductJson.put(productId, productInfo);
					Utils.Logd("mirel_inapp","mirel_inapp_1 "+hmapInAppProductPrice.toString());
				}else if (productInfo.getItemType().equalsIgnoreCase("subs")){
					hmapInAppSubsProductPrice.put(productId, productInfo.getPrice());
					hmapInAppSubProductJson.put(productId, productInfo);
					// Expects each subscription to have at least one offer with at least one
					// pricing phase; with several subscriptions, the last one in map iteration
					// order sets the code.
					setCurrencyCode(((ProductDetails.SubscriptionOfferDetails)productInfo.getProductDetails().getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
					Utils.Logd("mirel_inapp","mirel_inapp_1 "+hmapInAppSubsProductPrice.toString());
				}
			}
		}
		
		// Only refreshes when the context saved by the last init call is a BookStoreActivity or a
		// SubscriptionActivity, not the mContext passed in.
		if(context instanceof BookStoreActivity ){
			((BookStoreActivity)context).refreshPage(true,false,false);
		} else if (context instanceof SubscriptionActivity) {
			((SubscriptionActivity) context).resetSubscriptionView();
		}
	}

	/**
	 * Builds the SKU list from all known one-time SKUs plus one book SKU per store title, then
	 * fetches them all as "inapp" and hands the result to productInfoReceived.
	 */
	private static void inAppGetNonComsumableBooks(final Context mContext) {
		final ArrayList<String> arrAllProducts = InAppProductIds.getAllProductSkuIds(mContext);

		try {
			ArrayList<String> storeIds = BookStoreActivity.getStoreTitleIDs();
			String titleId = "";
			for (int x = 0; x < storeIds.size(); x++) {
				// Example: title id "1234567abc" becomes "1234567", giving "<package>.book1234567"
				// in the default branch below.
				titleId = storeIds.get(x);
				/*Removing the 3-character suffix*/
				titleId = titleId.substring(0, titleId.toString().length() - 3);
				String bSheTheme = BookShelfTheme.DEFAULT_BOOKSHELF_ID.replace("-", "");
				storeIds.set(x, "");

				// The SKU format depends on the package: "net.dravafen.papertrell" and
				// "com.dravafen.sas" both use the papertrell shelf prefix, and every other
				// package uses "<package>.book<id>". getBookIDFromPlaystoreResponse and
				// isBookConsumable build SKUs with the same rules.
				if (mContext.getPackageName().toString().equals("net.dravafen.papertrell")) {
					storeIds.set(x, mContext.getPackageName() + ".shelf" + bSheTheme + ".book" + titleId);
				} else if (mContext.getPackageName().toString().equals("com.dravafen.sas")) {
					storeIds.set(x, "net.dravafen.papertrell.shelf" + bSheTheme + ".book" + titleId);
				} else {
					storeIds.set(x, mContext.getPackageName() + ".book" + titleId);
				}

				if (PapyrusConst.IS_KINDLE) {
					arrAllProducts.add(storeIds.get(x));

				} else {
					arrAllProducts.add(storeIds.get(x));
				}
			}

		} catch (Exception e) {
			// An exception stops the loop, but SKUs added before it stay in the list and the fetch
			// below still runs.
			e.printStackTrace();
		}



		// The finished arrAllProducts list is captured by the callback and sent only once setup
		// succeeds.
		InAppPurchase.getInstance().setUp(mContext, null, new InAppPurchaseListener() {
			
			@Override
			public boolean launchAddAccount() {
				return false;
			}
			
			@Override
			public void onSetUpComplete(boolean isSetupSuccessful) {
				if (isSetupSuccessful) {
					Utils.Logd("Harlan", "Playstore Product ID sent --> ");

					InAppPurchase.getInstance().getProductInfo(arrAllProducts, "inapp", new IProductInfo() {
						
						@Override
						public void onProductInfoRecieved(HashMap<String, ProductInfo> result) {
							productInfoReceived(mContext,result);
						}
						
						@Override
						public void onError(String errorMessage) {
							if(errorMessage != null)
								Utils.showToast(context, errorMessage);
						}
					});
				}
			}
			
			@Override
			public void onPurchaseComplete(InAppPurchaseResult result, boolean isSuccess) {
				
			}
		});
		
	}

	/**
	 * Holds a JSON object of product id to price that getInAppproductPrice parses when its map is
	 * empty. Mode 0 is a private file, and commit writes synchronously.
	 */
	private static void setCachedTitlePrice(Context context, String inputTitlePrice) {
		SharedPreferences settings = context.getSharedPreferences("Cache_Title_Price", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Title_Price", inputTitlePrice);
		editor.commit();
	}

	/**
	 * Subscription counterpart, read back by getCachedSubscriptionPrice.
	 */
	private static void setCachedSubscriptionPrice(Context context, String inputSubscriptionPrice) {
		SharedPreferences settings = context.getSharedPreferences("Cache_Subscription_Price", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Subscription_Price", inputSubscriptionPrice);
		editor.commit();
	}

	private static void setCachedProdResp(Context context, String prod_resp) {
		SharedPreferences settings = context.getSharedPreferences("Cache_Prod_Resp", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Prod_Resp", prod_resp);
		editor.commit();
	}

	private static void setCachedSubscriptionProdResp(Context context, String subProdResp) {
		SharedPreferences settings = context.getSharedPreferences("Cache_Prod_Subscription_Resp", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Prod_Subscription_Resp", subProdResp);
		editor.commit();
	}

	/**
	 * Returns defaultValue when nothing has been stored.
	 */
	public static String getCachedSubscriptionPrice(Context context, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("Cache_Subscription_Price", 0);
		return pref.getString("Subscription_Price", defaultValue);
	}
	
	private static String getCachedTitlePrice(Context context, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("Cache_Title_Price", 0);
		return pref.getString("Title_Price", defaultValue);
	}

	private static String getCachedProdResp(Context context, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("Cache_Prod_Resp", 0);

		return pref.getString("Prod_Resp", defaultValue);
	}

	private static String getCachedSubscriptionProdResp(Context context, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("Cache_Prod_Subscription_Resp", 0);
		return pref.getString("Prod_Subscription_Resp", defaultValue);
	}

	/**
	 * Uses its own preferences file, separate from the price caches, and stores the value as
	 * given.
	 */
	public static void setCachedPlayStoreResponse(Context context,String inputValue){
		SharedPreferences settings = context.getSharedPreferences("Cache_PlayStore_Response", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PlayStoreResponse", inputValue);
		editor.commit();
	}


	public static String getCachedPlayStoreResponse(Context context, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("Cache_PlayStore_Response", 0);
		return pref.getString("PlayStoreResponse", defaultValue);
	}



	/**
	 * Returns the price for productId, or else the price under the non-consumable SKU that
	 * InAppProductIds builds for bookId; returns null when neither is known.
	 */
	public static String getInAppproductPrice(Context context, String productId, String bookId) {
		Utils.Logd("Harlan", "getInAppproductPrice START--> ");

		// The cache is restored only while the map is empty, so once any price is loaded it is not
		// read again.
		if (hmapInAppProductPrice == null || hmapInAppProductPrice.isEmpty()) {
			String cachedPrice = getCachedTitlePrice(context, "");
			if (!"".equals(cachedPrice)) {
				try {
					JSONObject jsonObject = new JSONObject(cachedPrice);
					@SuppressWarnings("unchecked")
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						String value1 = "" + jsonObject.get(key);
						Utils.Logd("Harlan", "getInAppproductPrice --> " + value1);
						try {
							// Each value is turned into a string, so a number in the cached JSON
							// becomes its text form. A cached string that does not parse is logged
							// and leaves the map empty.
							hmapInAppProductPrice.put(key, "" + jsonObject.get(key));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();

				}
			}
		}
		
		String productPrice = hmapInAppProductPrice.get(productId);
		// An empty-string price counts as missing, so the book's own SKU is tried next.
		if (productPrice == null || productPrice.equals("")) {
			productPrice = hmapInAppProductPrice.get(InAppProductIds.getNonConsumableSku(context, bookId));
		}
		
		return productPrice;
	}

	
	
	/**
	 * Returns null when the id is neither fetched nor found in the cache.
	 */
	public static String getInAppSubscriptionproductPrice(Context context, String productId) {
		Utils.Logd("Harlan", "getInAppproductPrice START--> ");
		
		if (hmapInAppSubsProductPrice == null || hmapInAppSubsProductPrice.isEmpty()) {
			String cachedPrice = getCachedSubscriptionPrice(context, "");
			if (!"".equals(cachedPrice)) {
				try {
					JSONObject jsonObject = new JSONObject(cachedPrice);
					@SuppressWarnings("unchecked")
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						try {
							hmapInAppSubsProductPrice.put(key, "" + jsonObject.get(key));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();

				}
			}
		}
		
		String subscriptionProductPrice = hmapInAppSubsProductPrice.get(productId);
		
		return subscriptionProductPrice;
	}

	/**
	 * Does the same cache restore, then returns the shared static map itself, so callers see later
	 * fetches and any change they make affects every lookup.
	 */
	public static HashMap<String, String> getInAppSubscriptionproductHashMap(Context context, String productId) {
		Utils.Logd("Harlan", "getInAppproductPrice START--> ");
		
		if (hmapInAppSubsProductPrice == null || hmapInAppSubsProductPrice.isEmpty()) {
			String cachedPrice = getCachedSubscriptionPrice(context, "");
			if (!"".equals(cachedPrice)) {
				try {
					JSONObject jsonObject = new JSONObject(cachedPrice);
					@SuppressWarnings("unchecked")
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						try {
							hmapInAppSubsProductPrice.put(key, "" + jsonObject.get(key));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();

				}
			}
		}
		
		return hmapInAppSubsProductPrice;
	}

	/**
	 * Falls back to the book's non-consumable SKU when the id is unknown or has no ProductDetails.
	 * It returns null only when the fallback id is also unknown, so the fallback's details may
	 * themselves be null.
	 */
	public static ProductDetails getInAppproductResp(Context context, String productId, String bookID) {

		if (hmapInAppProductJson == null || hmapInAppProductJson.isEmpty()) {
			// Cached product responses are read but not restored into the map
			getCachedProdResp(context, "");
		}
		
		ProductInfo productInfo = hmapInAppProductJson.get(productId);

		if (productInfo == null || productInfo.getProductDetails() == null)
			productInfo = hmapInAppProductJson.get(InAppProductIds.getNonConsumableSku(context, bookID));

		if (productInfo == null)
			return null;

		return productInfo.getProductDetails();
	}

	/**
	 * Requires productId to be present in the subscription map.
	 */
	public static ProductDetails getInAppSubscriptionproductResp(Context context, String productId) {
		
		if (hmapInAppSubProductJson == null || hmapInAppSubProductJson.isEmpty()) {
			// Cached subscription responses are read but not restored into the map
			getCachedSubscriptionProdResp(context, "");
		}
		
		ProductInfo productInfo = hmapInAppSubProductJson.get(productId);
		
		return productInfo.getProductDetails();
	}

	
	/**
	 * Builds the expected store SKU for the book, then prefers the first playStoreResponse key
	 * containing the trimmed id, and returns the value stored under the chosen key. The input must
	 * be at least 3 characters, or the substring before the try throws.
	 */
	public static String getBookIDFromPlaystoreResponse(Context context, String inputBookID) {
		/*Removing the 3-character suffix*/
		String id = inputBookID.substring(0, inputBookID.toString().length() - 3);

		// Only ids longer than 11 characters are trimmed for the SKU: a 12-character id loses its
		// last 3, while an 11-character id is used whole, though id, used for matching, is always
		// trimmed.
		if(inputBookID.toString().length() > 11){
			inputBookID = inputBookID.substring(0, inputBookID.toString().length() - 3);
		}
		String bookshelf = BookShelfTheme.DEFAULT_BOOKSHELF_ID.replace("-", "");
		String book_id = "";
		if (context.getPackageName().toString().equals("net.dravafen.papertrell")) {
			book_id = context.getPackageName() + ".shelf" + bookshelf + ".book" + inputBookID;
		} else if (context.getPackageName().toString().equals("com.dravafen.sas")) {
			book_id = "net.dravafen.papertrell" + ".shelf" + bookshelf + ".book" + inputBookID;
		} else {
			book_id = context.getPackageName() + ".book" + inputBookID;
		}

		try {
			if (playStoreResponse != null) {
				if (playStoreResponse.size() > 0) {
					// HashMap iteration order is not defined, so with several matching keys the
					// one picked can vary.
					for (Map.Entry<String, String> entry : playStoreResponse.entrySet()) {
						if (entry.getKey().toString().contains(id)) {
							id = entry.getKey().toString();
							Utils.Logd("harlan", "Title ID found --> " + entry.getKey() + " Title Value Found -->  " + entry.getValue());
							book_id = id;
							break;
						} else {
							Utils.Logd("harlan", "Key --> " + entry.getKey() + " Value -->  " + entry.getValue());
						}
					}
				}
				Utils.Logd("harlan", "playStoreResponse.size --> " + playStoreResponse.size());
				Utils.Logd("harlan", "titleID --> " + id);
				Utils.Logd("harlan", "key Value --> " + book_id);
				Utils.Logd("harlan", "playStoreResponse key --> " + playStoreResponse.get(book_id));
				// When book_id has no entry, get returns null and this log line throws; the catch
				// then makes the method return null.
				Utils.Logd("harlan", "index --> " + playStoreResponse.get(book_id).indexOf("book") + " mlength --> " + playStoreResponse.get(book_id).length());
				Utils.Logd("harlan", "ID found in playstore response --> " + playStoreResponse.get(book_id));
				return playStoreResponse.get(book_id);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Also reached when playStoreResponse is null.
		return null;
	}

	/**
	 * Returns false when a playStoreResponse key contains the trimmed book id, recording that key
	 * and its value. Otherwise it returns true and, if InAppProductIds finds a SKU for price and
	 * currencyCode, records a rebuilt tier SKU and its credits. The currencyCode parameter hides
	 * the static field.
	 */
	public static boolean isBookConsumable(Context context,String inputBookID,String price,String currencyCode) {
		// Reset first so a previous book's SKU or credits never carry over.
		currentBookIDtoBuy = "0";
		creditsRequired = "0";
		Utils.Logd("PRICE", " Book id passed --> " + inputBookID);
		/*Removing the 3-character suffix*/
		String id1  = inputBookID.substring(0, inputBookID.toString().length() - 3);
		for (Map.Entry<String, String> obj : playStoreResponse.entrySet()) {

			String s = obj.getKey().toString();
			Utils.Logd("PRICE", "BookID BUY --> " + s + " id --> " + id1);
			if (s.contains(id1)) {
				Utils.Logd("PRICE", "Non Consumable BUY --> " + obj.getKey() + " = " + obj.getValue());
				currentBookIDtoBuy = s;
				currentBookPricetoBuy = obj.getValue().toString();
				return false;
			}
		}

		final String consumableBookID = InAppProductIds.getSkuByPrice(context, price, currencyCode);
		if (consumableBookID != null) {
			currentBookIDtoBuy = consumableBookID;
			Utils.Logd("PRICE", "Consumable BUY --> " + consumableBookID + " price --> " + price);
			String bookshelf = BookShelfTheme.DEFAULT_BOOKSHELF_ID.replace("-", "");
			String book_id = "";
			int stringSize = consumableBookID.length();
			// Example: for the SKU "x.tier05" the position lands just after "tier", so
			// creditsRequired is "05" and the default branch rebuilds it as "<package>.tier05".
			int position = consumableBookID.indexOf("tier") + 4;
			creditsRequired = consumableBookID.substring(position, stringSize);
			if (context.getPackageName().toString().equals("net.dravafen.papertrell")) {
				book_id = context.getPackageName() + ".shelf" + bookshelf + ".tier" + creditsRequired;
				currentBookIDtoBuy = book_id;
			} else if (context.getPackageName().toString().equals("com.dravafen.sas")) {
				book_id = "net.dravafen.papertrell" + ".shelf" + bookshelf + ".tier" + creditsRequired;
				currentBookIDtoBuy = book_id;
			} else {
				book_id = context.getPackageName() + ".tier" + creditsRequired;
				currentBookIDtoBuy = book_id;
			}
		}
		
		// True even when no tier SKU is found, in which case currentBookIDtoBuy stays "0".
		return true;
	}

	/**
	 * Meaningful only after isBookConsumable has chosen a tier SKU; otherwise it returns the reset
	 * value "0".
	 */
	public static String getCreditsRequired() {

		switch (creditsRequired) {
		case "a":
			return "01";
		case "b":
			return "01";
		default:
			return creditsRequired;
		}
	}

	/**
	 * Returns the price from playStoreResponse when the book matches there. Otherwise it looks the
	 * price up by the SKU InAppProductIds picks for price and currencyCode, falling back to the
	 * book's non-consumable SKU. The literal string "null" is treated as missing.
	 */
	public static String getProductPrice(Context context,String bookId,String price,String currencyCode) {
		String bookID = ProductPriceHandler.getBookIDFromPlaystoreResponse(context, bookId);

		if (bookID == null || bookID.equals("null")) {
			String skuByPrice = InAppProductIds.getSkuByPrice(context, price, currencyCode);
			Utils.Logv("PRICE", "Book ID  --> " + skuByPrice);
			bookID = ProductPriceHandler.getInAppproductPrice(context, skuByPrice, bookId);
			Utils.Logd("PRICE", "Consumable Book productPrice  --> " + bookID);
		} 
		return bookID;
	}

	public static String getApplicationName(Context context) {
		return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	public static String getCurrentBookIDtoBuy() {
		return currentBookIDtoBuy;
	}
	
	
	/**
	 * Unlike getNonConsumableBookID, it neither trims the id nor stops at the first match, so the
	 * last matching key in iteration order wins. With no match it returns whatever price was
	 * stored before.
	 */
	public static String getNonConsumableBookPrice(String playStoreId) {
		Utils.Logd("BOOKID", "getNonConsumableBookPrice ID --> " + playStoreId);
		for (Map.Entry<String, String> obj : playStoreResponse.entrySet()) {

			String s = obj.getKey().toString();
			if (s.contains(playStoreId)) {
				currentBookPricetoBuy = obj.getValue().toString();
			}
		}
		return currentBookPricetoBuy;
	}
	
	/**
	 * Matches on the id without its last 3 characters and returns the first key containing it, or
	 * null; an id shorter than 3 characters throws.
	 */
	public static String getNonConsumableBookID(String playStoreId) {
		Utils.Logd("BOOKID", "getNonConsumableBookPrice ID --> " + playStoreId);
		String bookId = null ;
		String id1  = playStoreId.substring(0, playStoreId.toString().length() - 3);
		for (Map.Entry<String, String> obj : playStoreResponse.entrySet()) {

			String s = obj.getKey().toString();
			Utils.Logd("BOOKID", "BookID  --> " + s + " id --> " + id1);
			if (s.contains(id1)) {
				bookId = s;
				break;
			}
		}
		return bookId;
	}

	/**
	 * True only once both one-time and subscription prices are present, whether fetched or
	 * restored from cache.
	 */
	public static boolean isInappFetched(){
		if (hmapInAppSubsProductPrice.isEmpty() || hmapInAppProductPrice.isEmpty())
			return false;
		return true;

	}
}
