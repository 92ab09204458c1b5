/*
 * Shows a list of price items as cards, each with the absolute amount, a shortened message body
 * and an optional smart-formatted date. onBindViewHolder fills each recycled holder, resets it to
 * collapsed and attaches two listeners. Tapping the card switches between the 60-character preview
 * and the full body. The add button opens MainActivity with a local auto-add URL built from the
 * item. The expanded flag lives on the holder rather than the item, so it is rebuilt on every
 * bind.
 */
package ir.melmerel.budgeting.view.viewadapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.SweetDate;
import ir.melmerel.budgeting.dtos.PriceItem;
import ir.melmerel.budgeting.view.activities.MainActivity;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CachedSmsCardAdapter extends RecyclerView.Adapter<CachedSmsCardAdapter.CachedSmsViewHolder> {

    private List<PriceItem> recentTransactions;
    private long selectedDate = 0;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public CachedSmsCardAdapter(List<PriceItem> recentTransactions, long selectedDate) {
        this.recentTransactions = recentTransactions;
        this.selectedDate = selectedDate;
    }

    /**
     * Finds the card's views once per inflated layout; isExpanded belongs to the view, not to any
     * item, so it only holds between binds.
     */
    public static class CachedSmsViewHolder extends RecyclerView.ViewHolder {
        boolean isExpanded = false;
        TextView textViewAmount, textViewMessageBody, textViewTime;
        MaterialCardView cardViewCachedMessage;
        Button btnAddToApp;

        public CachedSmsViewHolder(View itemView) {
            super(itemView);
            textViewAmount = itemView.findViewById(R.id.textViewTransactionAmount);
            cardViewCachedMessage = itemView.findViewById(R.id.cardViewCachedMessage);
            textViewMessageBody = itemView.findViewById(R.id.textViewMessageBodyPreview);
            textViewTime = itemView.findViewById(R.id.textViewTime);
            btnAddToApp = itemView.findViewById(R.id.btnAddToApp);
        }
    }

    @NonNull
    @Override
    public CachedSmsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cached_sms_card, parent, false);
        return new CachedSmsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CachedSmsViewHolder holder, int position) {
        PriceItem currentInfo = recentTransactions.get(position);

        // تنظیم پول
        long amount = Math.abs(currentInfo.price);
        // The sign is dropped before formatting, so -1250000 shows as "1,250,000"; Locale.US keeps
        // comma grouping whatever the device locale, and the sign survives only as income or
        // expense in the add button's URL.
        String amountText = NumberFormat.getInstance(Locale.US).format(amount);
        holder.textViewAmount.setText(amountText);

        // متن پیام
        String smsBody;
        // Bodies over 60 characters keep their first 60 plus "...", so a 75-character message
        // previews as 63 characters; a body of 60 or fewer is shown whole, and this same preview
        // is reused when the card collapses.
        if(currentInfo.messageBody.length() > 60)
            smsBody = currentInfo.messageBody.substring(0, 60)+"...";
        else
            smsBody = currentInfo.messageBody;
        holder.textViewMessageBody.setText(smsBody);

        // تاریخ پیام
        if (currentInfo.date > 0) {
            // A date of zero or below counts as unknown and hides the time view, so a recycled
            // holder never shows the previous item's time.
            holder.textViewTime.setText(SweetDate.formatSmartDate(currentInfo.date));
            holder.textViewTime.setVisibility(View.VISIBLE);
        } else {
            holder.textViewTime.setVisibility(View.GONE);
        }

        //وضعیت بسته بودن
        holder.isExpanded = false;
        // Holders are recycled, so the collapsed state, line limit and short text are reset on
        // every bind, or a reused card would keep the last item's expanded state.
        holder.textViewMessageBody.setMaxLines(2);
        holder.textViewMessageBody.setText(smsBody);

        // استفاده از متغیر داخلی برای نگهداری وضعیت
        View.OnClickListener smsClicked = view -> {
            // The listener captures this bind's item and preview, and each bind replaces it, so a
            // reused card never expands to an earlier item's body.
            holder.isExpanded = !holder.isExpanded;

            if (holder.isExpanded) {
                // حالت باز شده
                holder.textViewMessageBody.setMaxLines(Integer.MAX_VALUE);
                holder.textViewMessageBody.setText(currentInfo.messageBody);
            } else {
                // حالت بسته شده
                holder.textViewMessageBody.setMaxLines(2);
                holder.textViewMessageBody.setText(smsBody);
            }
        };

        holder.cardViewCachedMessage.setOnClickListener(smsClicked);

        holder.btnAddToApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);
                intent.putExtra("autoLoad", true);
                // The path carries the item date twice and a direction picked by sign: a price of
                // -5000 gives ".../expense/5000/...", while any price of 0 or above gives
                // "income"; autoLoad and urlIsLocal go along as boolean extras for MainActivity to
                // read.
                intent.putExtra("url", "/budgeting/transaction/auto-add/"+
                        currentInfo.date+"/"+(currentInfo.price >= 0 ? "income" : "expense")+"/"+Math.abs(currentInfo.price)+"/"+
                        currentInfo.date+"/no/");
                intent.putExtra("urlIsLocal", true);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return recentTransactions.size();
    }
}
