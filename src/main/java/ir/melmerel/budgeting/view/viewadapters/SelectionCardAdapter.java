/*
 * Lets the user choose which SMS senders to listen to, shown as cards with the number, last
 * message, its time and a checkbox. The chosen numbers live in one Set loaded from
 * SmsSenderHandler at construction. Each item's IsSelected flag is derived from that set in the
 * constructor and in updateList. Every tap flips the flag, edits the set and persists the whole
 * set at once through updateSavedNumbers, then tells the optional listener. getSelectedNumbers
 * hands out that same set.
 */
package ir.melmerel.budgeting.view.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.melmerel.budgeting.R;
import ir.melmerel.budgeting.business.SmsSenderHandler;
import ir.melmerel.budgeting.dtos.SmsSenderInfo;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SelectionCardAdapter extends RecyclerView.Adapter<SelectionCardAdapter.SelectionCardViewHolder> {

    private List<SmsSenderInfo> senderList;
    private SmsSenderHandler smsSenderHandler;
    /**
     * Source of truth for the selection; item flags are copies synced from it, so a stored number
     * missing from the current list stays selected.
     */
    private Set<String> savedNumbers;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private OnSelectionChangedListener selectionChangedListener;
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }

    /**
     * Replaces the list reference and syncs IsSelected on the new items from savedNumbers, as the
     * constructor does.
     */
    public void updateList(List<SmsSenderInfo> newList) {
        this.senderList = newList;// لیست جدید را جایگزین قدیمی می‌کند
        // The set is kept, so numbers absent from the new list stay selected and show as checked
        // if they return; flags are recomputed before notifyDataSetChanged so the rebind reads
        // them.
        for (SmsSenderInfo info : newList) {
            info.IsSelected = savedNumbers.contains(info.Number);
        }
        notifyDataSetChanged();// به RecyclerView می‌گوید: "داده‌ها عوض شده، کل لیست را بازمحاسبه و نمایش کن"
    }

    public SelectionCardAdapter(Context context, List<SmsSenderInfo> senderList) {
        this.senderList = senderList;
        smsSenderHandler = new SmsSenderHandler(context);

        // بارگذاری شماره‌های ذخیره شده
        savedNumbers = smsSenderHandler.getListeningNumbers();

        // به‌روزرسانی وضعیت انتخاب‌شده‌ها
        for (SmsSenderInfo info : senderList) {
            // Matching is exact string equality on Number, so the same sender written in another
            // format does not count as selected.
            info.IsSelected = savedNumbers.contains(info.Number);
        }
    }

    public static class SelectionCardViewHolder extends RecyclerView.ViewHolder {
        TextView textViewSenderNumber, textViewLastMessagePreview, textViewLastMessageTime;
        CheckBox checkBoxSelection;

        public SelectionCardViewHolder(View itemView) {
            super(itemView);
            textViewSenderNumber = itemView.findViewById(R.id.textViewSenderNumber);
            textViewLastMessagePreview = itemView.findViewById(R.id.textViewLastMessagePreview);
            textViewLastMessageTime = itemView.findViewById(R.id.textViewLastMessageTime);
            checkBoxSelection = itemView.findViewById(R.id.checkBoxSelection);
        }
    }

    @NonNull
    @Override
    public SelectionCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selection_card, parent, false);
        return new SelectionCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectionCardViewHolder holder, int position) {
        SmsSenderInfo currentInfo = senderList.get(position);

        // تنظیم شماره فرستنده
        holder.textViewSenderNumber.setText(currentInfo.Number);

        // تنظیم پیام آخر
        holder.textViewLastMessagePreview.setText(currentInfo.LastMessage);

        // تنظیم زمان پیام
        if (currentInfo.LastMessageTime != null) {
            // "HH:mm" keeps only hour and minute, so a message from another day at 14:05 shows
            // just "14:05"; a null time hides the view instead.
            holder.textViewLastMessageTime.setText(timeFormat.format(currentInfo.LastMessageTime));
            holder.textViewLastMessageTime.setVisibility(View.VISIBLE);
        } else {
            holder.textViewLastMessageTime.setVisibility(View.GONE);
        }

        holder.checkBoxSelection.setChecked(currentInfo.IsSelected);

        // استفاده از متغیر داخلی برای نگهداری وضعیت
        holder.itemView.setOnClickListener(view -> {
            // setChecked does not fire the checkbox's OnClickListener, so a row tap updates the
            // set only once.
            currentInfo.IsSelected = !currentInfo.IsSelected;
            holder.checkBoxSelection.setChecked(currentInfo.IsSelected);
            updateSavedNumbers(currentInfo.Number, currentInfo.IsSelected);
        });

        holder.checkBoxSelection.setOnClickListener(view -> {
            // The box has already toggled itself on click, so its state is read here rather than
            // flipped again.
            currentInfo.IsSelected = holder.checkBoxSelection.isChecked();
            updateSavedNumbers(currentInfo.Number, currentInfo.IsSelected);
        });


    }

    private void updateSavedNumbers(String number, boolean isSelected) {
        if (isSelected) {
            // Adding a present number or removing an absent one leaves the set unchanged, yet the
            // full set is still written and the listener still notified.
            savedNumbers.add(number);
        } else {
            savedNumbers.remove(number);
        }
        saveSelections();
        // اطلاع به شنونده که انتخاب‌ها تغییر کرده
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged();
        }
    }

    // ذخیره انتخاب‌ها
    public void saveSelections() {
        smsSenderHandler.persistListeningNumbers(savedNumbers);
    }

    @Override
    public int getItemCount() {
        return senderList.size();
    }

    // متد کمکی برای دریافت شماره‌های انتخاب شده
    public Set<String> getSelectedNumbers() {
        // Returns the adapter's own set, not a copy, so later toggles show up in it and a caller's
        // edits change what saveSelections stores.
        return savedNumbers;
    }
}
