/*
 * Stores the set of sender numbers whose SMS are processed, as a string set in the "AppUsagePrefs"
 * preferences; SmsReceiver reads it for every message.
 */
package ir.melmerel.budgeting.business;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SmsSenderHandler {
    private final String PREF_NAME = "AppUsagePrefs";
    public static final String PREF_SMS_NUMBERS = "PREF_SMS_NUMBERS";
    SharedPreferences prefs;
    public SmsSenderHandler(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public Set<String> getListeningNumbers() {
        Set<String> savedNumbers = prefs.getStringSet(PREF_SMS_NUMBERS, new HashSet<>());
        // The set returned by getStringSet must not be modified, so callers get their own mutable
        // copy.
        return new HashSet<>(savedNumbers);
    }

    public void persistListeningNumbers(Set<String> numbers) {
        // Pass a set built by the caller, such as an edited result of getListeningNumbers, rather
        // than the instance that the preferences returned.
        prefs.edit().putStringSet(PREF_SMS_NUMBERS, numbers).apply();
    }
}
