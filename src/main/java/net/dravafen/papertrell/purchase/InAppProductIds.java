/*
 * Maps prices, title ids and ids listed in asset JSON files to full store product ids, and maps
 * those ids back again. Three asset files are each read at most once into static JSON objects; for
 * the price tier and subscription files, each value is then rewritten into a full id whose prefix
 * depends on the app's package name and a shelf id. The shared objects make call order matter:
 * getsubPricetype reads the subscription map without loading it, getCustomInAppId reads the custom
 * map without loading it, and getTitleId only finds entries that getAllCustomProductSkuIds has
 * already recorded.
 */
package net.dravafen.papertrell.purchase;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppProductIds {

    /**
     * Price tier map from inapp/PriceTier.json; after loading, each value is a full product id.
     */
    private static JSONObject jsonObject;
    /**
     * Map read from inapp/ACKInApp.json; its values are kept as written in the file.
     */
    private static JSONObject jsonObjectNonConsumable;
    /**
     * Subscription map from inapp/Subscription.json; after loading, each value is a full product
     * id.
     */
    private static JSONObject jsonSubsObject;

    //Keeping the mapping as sku as key and original id name as value so that while reversing
    // it it can easily be udpated during use
    private static HashMap<String, String> customInAppIds = new HashMap<>();

    /**
     * A non-empty titleId is looked up as the key; otherwise the price label is. A missing key
     * throws JSONException, and for any label other than "FREE" (case ignored) the search falls
     * back to the nearest whole price. Returns null if the price tier asset could not be parsed.
     */
    public static String getSkuByPrice(Context context, String purchazedPriceLabel,
                                       String titleId) {
        createSkuJsonObject(context);
        if (jsonObject == null) {
            return null;
        }

        String productIdSku = null;

        try {
            if (!TextUtils.isEmpty(titleId)) {
                productIdSku = jsonObject.getString(titleId);
            } else {
                productIdSku = jsonObject.getString(purchazedPriceLabel);
            }
        } catch (JSONException e) {
            if (!purchazedPriceLabel.equalsIgnoreCase("FREE")) {
                productIdSku = getRoundedSkuByPrice(purchazedPriceLabel);
            } else {
                e.printStackTrace();
            }
        }

        return productIdSku;
    }


    /**
     * Rounds the label and returns the value of the first key, in iteration order, that rounds to
     * the same whole number. Example: "5.01" rounds to 5 and matches a key "4.99". Returns null if
     * the rounded price is 0 or less, if nothing matches, or if the label or a key scanned before
     * a match is not a number.
     */
    private static String getRoundedSkuByPrice(String purchazedPriceLabel){
        String productIdSku = null;

        try {
            final double price = Double.parseDouble(purchazedPriceLabel);
            int roundedPrice = (int) Math.round(price);

            if(roundedPrice > 0){

                Iterator<String> it = jsonObject.keys();

                while (it.hasNext()) {
                    // get key
                    String key = it.next();
                    final double priceTemp = Double.parseDouble(key);

                    int roundeded = (int) Math.round(priceTemp);

                    if(roundedPrice == roundeded){
                       return jsonObject.getString(key);
                    }
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2){
            e2.printStackTrace();
        }

        return productIdSku;
    }


    /**
     * Searches the subscription map for the first key whose value equals the given id and returns
     * that key, or null if none does. jsonSubsObject must already be loaded, for example by
     * getAllSubscriptionProductSkuIds.
     */
    public static String getsubPricetype(String productIdSku) {
        Iterator<String> it = jsonSubsObject.keys();

        while (it.hasNext()) {
            // get key
            String key = it.next();
            try {
                if (jsonSubsObject.get(key).equals(productIdSku)) {
                    return key.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * purchazedCurrency is not used; the lookup is the same as getSkuByPrice.
     */
    public static String getSkuByTitleId(Context context, String purchazedCurrency, String purchazedPriceLabel, String titleId) {
        return getSkuByPrice(context, purchazedPriceLabel, titleId);
    }

    /**
     * Returns the rewritten values, which are full product ids, not the price keys. The list is
     * empty if the asset could not be parsed.
     */
    public static ArrayList<String> getAllProductSkuIds(Context context) {
        ArrayList<String> listProductIds = new ArrayList<>();
        createSkuJsonObject(context);
        if (jsonObject == null) {
            return listProductIds;
        }

        Iterator<String> it = jsonObject.keys();

        while (it.hasNext()) {
            // get key
            String key = it.next();
            try {
                listProductIds.add((String) jsonObject.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return listProductIds;
    }


    /**
     * Same as getAllProductSkuIds but for the subscription map.
     */
    public static ArrayList<String> getAllSubscriptionProductSkuIds(Context context) {
        ArrayList<String> listProductIds = new ArrayList<>();
        createSkuSubscriptionJsonObject(context);
        if (jsonSubsObject == null) {
            return listProductIds;
        }

        Iterator<String> it = jsonSubsObject.keys();

        while (it.hasNext()) {
            // get key
            String key = it.next();
            try {
                listProductIds.add((String) jsonSubsObject.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return listProductIds;
    }

    /**
     * Besides listing the file's values, records each value-to-key pair in customInAppIds so that
     * getTitleId can reverse them. If two keys share a value, the key stored last wins.
     */
    public static ArrayList<String> getAllCustomProductSkuIds(Context context) {
        ArrayList<String> listProductIds = new ArrayList<>();
        createCustomInAppJsonObject(context);
        if (jsonObjectNonConsumable == null) {
            return listProductIds;
        }

        Iterator<String> it = jsonObjectNonConsumable.keys();

        while (it.hasNext()) {
            // get key
            String key = it.next();
            try {
                String temp = jsonObjectNonConsumable.getString(key);
                listProductIds.add(temp);

                customInAppIds.put(temp, key);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return listProductIds;
    }


    /**
     * Loads the price tiers from the inapp/PriceTier.json asset
     * and replaces each value with its full SKU id.
     */
    private static void createSkuJsonObject(Context context) {
        // After a successful parse the object is never rebuilt, even if a later step in the loop
        // throws.
        if (jsonObject == null) {
            try {
                //get tiers from PriceTier.json asset file
                jsonObject = new JSONObject(net.dravafen.papertrell.utils.TextUtils.getStringData(context.getAssets(), "inapp/PriceTier.json"));

                Iterator<String> it = jsonObject.keys();
                String packageName = context.getPackageName();

                if (PapyrusConst.BOOK_SHELF_ID == null) {
                    PapyrusConst.BOOK_SHELF_ID = SharedPref.getValueBookShelf(context,
                            SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, null);
                }

                while (it.hasNext()) {
                    // get key
                    String key = it.next();

                    // get value
                    String prodIdInJson = (String) jsonObject.get(key);

                    // The shelf part of this file's ids is the default shelf id with hyphens
                    // removed; the stored BOOK_SHELF_ID loaded above is not used here.
                    String temp = BookShelfTheme.DEFAULT_BOOKSHELF_ID.replace("-", "");
                    String productIdSku = "";

                    // Both listed packages produce a "net.dravafen.papertrell.shelf<id>." prefix.
                    // Any other package gets only "<package>.", so value "t1" under package "a.b"
                    // becomes "a.b.t1".
                    if (packageName != null && packageName.toString().equals("net.dravafen.papertrell")) {
                        productIdSku = packageName + ".shelf" + temp + "." + prodIdInJson;
                    } else if (packageName != null && packageName.toString().equals("com.dravafen.sas")) {
                        productIdSku = "net.dravafen.papertrell.shelf" + temp + "." + prodIdInJson;
                    } else {
                        productIdSku = packageName + "." + prodIdInJson;
                    }

                    // set value
                    jsonObject.put(key, productIdSku);

                    Utils.Logv("InApp", "jsonObject value -->" + jsonObject.get(key));
                    Utils.Logv("InApp", " consumable --> key : " + key + " prodIdInJson : " + prodIdInJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private static void createCustomInAppJsonObject(Context context) {
        // Any failure is swallowed and leaves the field null, so a later call tries to read the
        // asset again.
        if (jsonObjectNonConsumable == null) {
            try {
                jsonObjectNonConsumable = new JSONObject(net.dravafen.papertrell.utils.TextUtils.getStringData(context.getAssets(), "inapp/ACKInApp.json"));
            } catch (Exception e) {

            }
        }
    }

    private static void createSkuSubscriptionJsonObject(Context context)//product subscription ids from json
    {
        if (jsonSubsObject == null) {
            try {
                jsonSubsObject = new JSONObject(net.dravafen.papertrell.utils.TextUtils.getStringData(context.getAssets(), "inapp/Subscription.json"));

                Iterator<String> it = jsonSubsObject.keys();
                String packageName = context.getPackageName();

                if (PapyrusConst.BOOK_SHELF_ID == null) {
                    PapyrusConst.BOOK_SHELF_ID = SharedPref.getValueBookShelf(context,
                            SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, null);
                }

                while (it.hasNext()) {
                    // get key
                    String key = it.next();

                    // get value

                    String prodIdInJson = (String) jsonSubsObject.get(key);

                    // The shelf part comes from BOOK_SHELF_ID, read from shared preferences when
                    // unset, with hyphens removed. Example: package "net.dravafen.papertrell",
                    // shelf "ab-cd", value "m1" gives "net.dravafen.papertrell.shelfabcd.m1".
                    String temp = PapyrusConst.BOOK_SHELF_ID.replace("-", "");
                    String productIdSku = "";

                    if (packageName.toString().equals("net.dravafen.papertrell")) {
                        productIdSku = packageName + ".shelf" + temp + "." + prodIdInJson;
                    } else if (packageName.toString().equals("com.dravafen.sas")) {
                        productIdSku = "net.dravafen.papertrell.shelf" + temp + "." + prodIdInJson;
                    } else {
                        productIdSku = packageName + "." + prodIdInJson;
                    }

                    // set value
                    jsonSubsObject.put(key, productIdSku);

                    Utils.Logv("InApp", "jsonObject value -->" + jsonSubsObject.get(key));
                    Utils.Logv("InApp", " consumable --> key : " + key + " prodIdInJson : " + prodIdInJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a SKU id for every store title id to the price tier map.
     *
     * @param context
     * @param packageName
     * @param purchazedCurrency
     */
    private static void createSkuJsonObjectFromStoreTitles(Context context,
                                                           String packageName,
                                                           String purchazedCurrency) {

        // Each store title id becomes both the key and the last segment of the value, so
        // getSkuByPrice can later find it by titleId. jsonObject must already be loaded, and
        // purchazedCurrency is not used.
        try {
            String prodIdInJson;
            String productIdSku;

            Iterator<String> it = BookStoreActivity.getStoreTitleIDs().iterator();

            String temp;
            if (PapyrusConst.BOOK_SHELF_ID == null) {
                PapyrusConst.BOOK_SHELF_ID = SharedPref.getValueBookShelf(context,
                        SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, null);
            }

            while (it.hasNext()) {
                // get key
                prodIdInJson = it.next();

                temp = PapyrusConst.BOOK_SHELF_ID.replace("-", "");
                productIdSku = "";

                if (packageName.toString().equals("net.dravafen.papertrell")) {
                    productIdSku = packageName + ".shelf" + temp + "." + prodIdInJson;
                } else if (packageName.toString().equals("com.dravafen.sas")) {
                    productIdSku = "net.dravafen.papertrell.shelf" + temp + "." + prodIdInJson;
                } else {
                    productIdSku = packageName + "." + prodIdInJson;
                }

                // set value
                jsonObject.put(prodIdInJson, productIdSku);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns a custom string as SKU ID.
     *
     * @param context
     * @param titleId id whose last three characters are dropped
     * @return String
     */
    public static String getNonConsumableSku(Context context, String titleId) {
        //strip off the last three characters and append the rest to the package name
        String tempId = "";
        // A title id shorter than three characters makes substring throw. Example: "12345abc"
        // becomes "12345", and with shelf "ab-cd" under package "net.dravafen.papertrell" the
        // result is "net.dravafen.papertrell.shelfabcd.book12345".
        tempId = titleId.substring(0, titleId.length() - 3);
        String productIdSku = "";

        if (PapyrusConst.BOOK_SHELF_ID == null) {
            PapyrusConst.BOOK_SHELF_ID = SharedPref.getValueBookShelf(context,
                    SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, null);
        }

        String tempShelfId = PapyrusConst.BOOK_SHELF_ID.replace("-", "");

        if (context.getPackageName().toString().equals("net.dravafen.papertrell")) {
            productIdSku = context.getPackageName() + ".shelf" + tempShelfId + ".book" + tempId;
        } else if (context.getPackageName().toString().equals("com.dravafen.sas")) {
            productIdSku = "net.dravafen.papertrell.shelf" + tempShelfId + ".book" + tempId;
        } else {
            productIdSku = context.getPackageName() + "." + tempId;
        }

        return productIdSku;
    }


    /**
     * Looks the id up as a key in the ACKInApp map. Returns null for an empty id, for a missing
     * key, or while the map is still unloaded, because the exception thrown then is caught.
     */
    public static String getCustomInAppId(String uniqueId) {

        if (!TextUtils.isEmpty(uniqueId)) {
            try {
                if (jsonObjectNonConsumable.has(uniqueId)) {
                    return jsonObjectNonConsumable.get(uniqueId).toString();
                }
            } catch (Exception e) {

            }
        }

        return null;
    }


    /**
     * Reverses getAllCustomProductSkuIds: takes a value from the ACKInApp file and returns its
     * key. Returns null until that method has filled the map, and for any id it did not record.
     */
    public static String getTitleId(String skuId) {
        if (!TextUtils.isEmpty(skuId)) {
            try {
                if (customInAppIds.containsKey(skuId)) {
                    return customInAppIds.get(skuId);
                }
            } catch (Exception e) {

            }
        }

        return null;
    }

}
