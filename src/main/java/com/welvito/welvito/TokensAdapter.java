/*
 * Renders Token objects as rows showing name, PIN and a date range, and reports row taps to the
 * OnItemClickListener given at construction. It reads the list it was given directly, so the owner
 * changes that list and then notifies the adapter.
 */
package com.welvito.welvito;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TokensAdapter extends RecyclerView.Adapter<TokensAdapter.MyViewHolder> {

    private List<Token> tokenList;
    private final OnItemClickListener listener;

    public TokensAdapter(List<Token> tokenList, OnItemClickListener listener) {
        this.tokenList = tokenList;
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Token token);
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tokenName, tokenPIN, dateRange;
        public RelativeLayout tokenItem;

        public MyViewHolder(View view) {
            super(view);
            tokenName = (TextView) view.findViewById(R.id.tokenName);
            tokenPIN = (TextView) view.findViewById(R.id.tokenPIN);
            dateRange = (TextView) view.findViewById(R.id.dateRange);
            tokenItem = (RelativeLayout) view.findViewById(R.id.tokenRow);
        }

    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //inflate a new card item view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.token_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Stores the row's current position on the token at each bind, so a token that moved gets
        // its new position the next time it is bound.
        tokenList.get(position).selectedIndex = position;
        final Token token = tokenList.get(position);
        holder.tokenName.setText(token.name);
        holder.tokenPIN.setText(token.pin);
        holder.dateRange.setText(token.date_from.replace("00:00","") + " to " + token.date_to.replace("00:00",""));

        // Card on click event
        holder.tokenItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(token);

            }
        });
    }

    @Override
    public int getItemCount() {
        return tokenList.size();
    }
}
