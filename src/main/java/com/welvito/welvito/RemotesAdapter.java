/*
 * Shows a list of gate remotes, one name per row, and reports which row was tapped as a position.
 * The list is held by reference, so the owner changes it and then calls a notify method to redraw.
 */
package com.welvito.welvito;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RemotesAdapter extends RecyclerView.Adapter<RemotesAdapter.MyViewHolder> {

    private List<GateRemote> remoteList;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView remoteName;

        public MyViewHolder(View view) {
            super(view);
            remoteName = (TextView) view.findViewById(R.id.remoteName);
        }
    }

    public RemotesAdapter(List<GateRemote> remoteList, OnItemClickListener listener) {
        this.remoteList = remoteList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.remote_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        holder.remoteName.setText(remoteList.get(position).remoteName);
        holder.remoteName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not bind time, so it stays correct after rows
                // shift; during a removal it can be RecyclerView.NO_POSITION.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list directly.
        return remoteList.size();
    }
}
