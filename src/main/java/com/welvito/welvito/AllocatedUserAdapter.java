/*
 * Shows a list of AllocatedUser entries in a RecyclerView, one allocated_user_row per entry, and
 * hands the tapped entry to the OnItemClickListener given at construction. The adapter keeps the
 * list object the caller passed in, so the caller changes that list and notifies the adapter to
 * refresh the rows.
 */
package com.welvito.welvito;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AllocatedUserAdapter extends RecyclerView.Adapter<AllocatedUserAdapter.MyViewHolder> {

    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(AllocatedUser item);
    }

    private List<AllocatedUser> allocatedUserList;

    /**
     * Looks up the row's views once per inflated row, so binding reuses them instead of searching
     * the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout userItem;
        public TextView userName, status, userEmail, allowTokens;

        public MyViewHolder(View view) {

            super(view);
            userName = view.findViewById(R.id.userName);
            status = view.findViewById(R.id.status);
            userEmail = view.findViewById(R.id.userEmail);
            allowTokens = view.findViewById(R.id.allowTokens);
            userItem = view.findViewById(R.id.allocatedUserRow);
        }
    }

    public AllocatedUserAdapter(List<AllocatedUser> allocatedUserList, OnItemClickListener listener) {

        this.allocatedUserList = allocatedUserList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.allocated_user_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // Writes the row position back into the model object on every bind, so an entry carries
        // the position at which it was last shown.
        allocatedUserList.get(position).selectedIndex = position;
        final AllocatedUser user = allocatedUserList.get(position);
        holder.userName.setText(user.name);
        String statusText;
        // Status code 0 maps to "Cannot Open Gate", 1 to "Can Open Gate", and any other value to
        // "Unknown".
        switch (user.status) {

            case 0:
                statusText = "Cannot Open Gate";
                break;
            case 1:
                statusText = "Can Open Gate";
                break;
            default:
                statusText = "Unknown";
                break;
        }
        holder.status.setText(statusText);
        holder.userEmail.setText(user.email);
        String allowTokensString;
        if (user.allowTokens) {

            allowTokensString = "Allow Tokens";
        } else {

            allowTokensString = "No Tokens";
        }
        holder.allowTokens.setText(allowTokensString);

        // A new listener is set on every bind, so a recycled row reports the user bound to it now,
        // not the one it showed before.
        holder.userItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.onItemClick(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return allocatedUserList.size();
    }
}
