/*
 * Shows ACD pause reasons as a list of buttons; tapping one posts an
 * AcdGroupReasonFragment.ReasonDialog event carrying that reason's acdPauseReasonID. The adapter
 * keeps its own array, empty when given null, and both binding and getItemCount index that array.
 */
package com.galvevik.vera.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ACDPauseReasons;
import com.galvevik.vera.ui.fragments.AcdGroupReasonFragment;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class acdGroupReasonsRecyclerViewAdapter extends RecyclerView.Adapter<acdGroupReasonsRecyclerViewAdapter.AcdReasonsHolder> {

    private ACDPauseReasons.PauseReason[] reasons;

    public acdGroupReasonsRecyclerViewAdapter(ACDPauseReasons.PauseReason[] reasons){
        // Arrays.copyOf copies only the array, so later changes to the caller's array do not
        // change the list, while the reason objects themselves stay shared.
        this.reasons = reasons == null ? new ACDPauseReasons.PauseReason[0] : Arrays.copyOf(reasons, reasons.length);
    }

    @Override
    public AcdReasonsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_acd_group_reason_item, parent, false);
        return new AcdReasonsHolder(view);
    }

    @Override
    public void onBindViewHolder(AcdReasonsHolder holder, int position) {
        ACDPauseReasons.PauseReason reason = reasons[position];
        holder.buttonReason.setText(reason.text);
        // Setting the listener on every bind replaces the one a recycled holder still carries, so
        // each tap reports the reason now at that position.
        holder.buttonReason.setOnClickListener(v ->{
            EventBus.getDefault().post(new AcdGroupReasonFragment.ReasonDialog(reason.acdPauseReasonID));
        });
    }

    @Override
    public int getItemCount() {
        return reasons.length;
    }

    public static class AcdReasonsHolder extends RecyclerView.ViewHolder{
        Button buttonReason;

        AcdReasonsHolder(View itemView){
            super(itemView);
            buttonReason = (Button) itemView.findViewById(R.id.button_reason);
        }
    }
}
