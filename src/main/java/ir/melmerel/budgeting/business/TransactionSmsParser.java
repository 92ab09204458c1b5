/*
 * Extracts a signed transaction amount from a bank SMS. The result is negative for money going
 * out, positive for money coming in, and zero when the message is filtered out or has no
 * comma-grouped number. GetTransactionAmount rejects messages by keyword, uses parsePrice to
 * collect the lines that contain an amount, and classifies only the first of them. testFromJson
 * replays sample inputs from an asset file and logs a pass or fail for each.
 */
package ir.melmerel.budgeting.business;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionSmsParser {
    public static long GetTransactionAmount(String SmsText) {


        String[] lines = SmsText.split("\\r?\\n");
        // Any listed keyword anywhere in the text rejects the whole message, before any amount is
        // looked at. These keywords cover activation, one-time, password, confidential and
        // installment-due messages, plus "Code" with case sensitivity.
        if (SmsText.contains("فعالسازی")) return 0;
        if (SmsText.contains("یکبار")) return 0;

        if (SmsText.contains("رمز")) return 0;
        if (SmsText.contains("مبلغ قسط:") && SmsText.contains("سررسيد قسط"))
            return 0;
        if (SmsText.contains("محرمانه"))
            return 0;
        if (SmsText.contains("Code"))
            return 0;

        List<String> amountLines = new ArrayList<>();
        for (String s : lines) {
            // A line qualifies only if parsePrice finds a non-zero comma-grouped number in it;
            // plain numbers such as "1000" never count.
            if (parsePrice(s) != 0) {
                amountLines.add(s);
            }
        }

        boolean isIncome;
        // فقط اولین خط دارای مبلغ بررسی می‌شود
        if (!amountLines.isEmpty()) {
            String amountLine = amountLines.get(0);
            long amount = parsePrice(amountLine);
            // Checks run in order, and the first match wins. A "+" on the amount line means
            // income. Next, a withdrawal keyword anywhere means expense. Then deposit keywords
            // (both spellings) or profit mean income, and purchase, payment, debt or receipt
            // keywords mean expense. Anything else is an expense.
            if (amountLine.contains("+")) {
                isIncome = true;
            } else if (SmsText.contains("برداشت")) {
                isIncome = false;
            } else if (SmsText.contains("واریز") || SmsText.contains("واريز") || SmsText.contains("سود")) {
                isIncome = true;
            } else if (SmsText.contains("خرید") || SmsText.contains("پرداخت") || SmsText.contains("بدهی") || SmsText.contains("دریافت")) {
                isIncome = false;
            } else {

                isIncome = false;

            }


            if (amount == 0)
                return 0;
            // Only positive amounts are negated. A line such as "-250,000" stays -250000 even when
            // a deposit keyword marks it as income.
            if (amount > 0 && !isIncome)
                amount = amount * -1;
            return amount;
        }
        return 0;
    }

    /**
     * Returns the first comma-grouped number in the input, with any leading minus. "1,250,000"
     * gives 1250000, but "1250000" gives 0. A value too large for a long also returns 0.
     */
    public static long parsePrice(String input) {

        if (input == null || input.trim().isEmpty()) return 0;

        // 1. تبدیل اعداد فارسی به انگلیسی
        String normalized = convertPersianToEnglish(input);

        // 2. پیدا کردن الگوهای عدد: 123,456,789
        Pattern pattern = Pattern.compile("-?\\d{1,3}(,\\d{3})+");
        Matcher matcher = pattern.matcher(normalized);

        if (matcher.find()) {
            String number = matcher.group();
            // حذف ","
            number = number.replace(",", "");

            try {
                return Long.parseLong(number);
            } catch (Exception ignored) {
                return 0;
            }
        }

        return 0;
    }

    private static String convertPersianToEnglish(String input) {
        // Only Persian digits are mapped; other digit forms stay as they are and won't match the
        // number pattern.
        char[] persian = {'۰','۱','۲','۳','۴','۵','۶','۷','۸','۹'};
        char[] english = {'0','1','2','3','4','5','6','7','8','9'};

        for (int i = 0; i < 10; i++) {
            input = input.replace(persian[i], english[i]);
        }
        return input;
    }


    /**
     * Each sample has an "input" text and an "expected" amount, and the result of
     * GetTransactionAmount is compared exactly with the expected value. Any exception stops the
     * remaining samples.
     */
    public void testFromJson(Context context) {
        try {
            String json = loadJSONFromAsset(context);

            if (json == null) return;

            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);

                String input = item.getString("input");
                long expected = item.getLong("expected");

                long result = GetTransactionAmount(input);

                if (result != expected) {
                    Log.e("TEST", "FAIL → " + input +
                            " expected: " + expected +
                            " got: " + result);

                    // این خط رو نگه دار برای دیباگ
                    GetTransactionAmount(input);

                } else {
                    Log.d("TEST", "PASS → " + input);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads the "sms-sample.json" asset as UTF-8 and returns null on any error, which testFromJson
     * treats as having nothing to test.
     */
    public String loadJSONFromAsset(Context context) {
        try {
            InputStream is = context.getAssets().open("sms-sample.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
