/*
 * Keeps a rolling list of detected transactions as one JSON array string under "price_list" in a
 * private SharedPreferences file. Add reads the list through GetCurrentPrices, appends to it and
 * rewrites the whole array. Entries older than seven days are therefore dropped on every write as
 * well as on every read, and reads return the newest entries first.
 */
package ir.melmerel.budgeting.business;

import android.content.Context;
import android.content.SharedPreferences;

import ir.melmerel.budgeting.dtos.PriceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceCacheHandler {

    public SharedPreferences prefs;
    public Context context;
    public List<PriceItem> Prices= new ArrayList<>();

    private String PREF_NAME = "MelmeRelPriceCache";

    public PriceCacheHandler(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The list from GetCurrentPrices is already pruned and sorted newest-first, and the new item
     * is appended at the end. That stored order lasts until the next read sorts it again.
     */
    public void Add(PriceItem priceItem){
        List<PriceItem> prices = GetCurrentPrices();
        prices.add(priceItem);

            JSONArray jsonArray = new JSONArray();

            for (PriceItem item : prices) {
                // An item that fails to serialize is skipped; the other items are still saved.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("date", item.date);        // long
                    obj.put("price", item.price);        // long
                    obj.put("sender", item.sender);       // string
                    obj.put("messageBody", item.messageBody); // string
                    jsonArray.put(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a GetCurrentPrices call right after this already sees the new item.
            prefs.edit().putString("price_list", jsonArray.toString()).apply();
    }


    /**
     * Returns an empty list when nothing is stored.
     */
    public List<PriceItem> GetCurrentPrices(){
        String json = prefs.getString("price_list", null);
        List<PriceItem> result = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    long date = obj.getLong("date");
                    long price = obj.getLong("price");
                    String sender = obj.getString("sender");
                    String messageBody = obj.getString("messageBody");
                    result.add(new PriceItem(date,price,sender,messageBody));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long currentTime = System.currentTimeMillis();
        // Seven days is 604,800,000 ms. An item dated in the future gives a negative difference
        // and is kept.
        result.removeIf(item -> (currentTime - item.date) > (7L * 24 * 60 * 60 * 1000));
        // Sorts by date, newest first.
        result.sort((a, b) -> Long.compare(b.date, a.date));

        return result;
    }

}
