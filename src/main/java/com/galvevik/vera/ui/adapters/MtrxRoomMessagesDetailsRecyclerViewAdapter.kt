/*
 * Shows who read a message, one row per read receipt with the reader's display name, the server
 * timestamp formatted for the device locale, and an avatar. When the name or avatar URL is null, a
 * placeholder string or image is used instead. The receipt list is fixed at construction.
 */
package com.galvevik.vera.ui.adapters

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.mtrxwrapper.utils.MtrxMessageReceipts
import com.galvevik.vera.utils.Ui

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 *
 * Adapter showing the read receipts of a message
 *
 */
class MtrxRoomMessagesDetailsRecyclerViewAdapter(private val list: ArrayList<MtrxMessageReceipts.ReadReceipt>) : RecyclerView.Adapter<MtrxRoomMessagesDetailsRecyclerViewAdapter.MtrxRoomMessagesDetailsHolder>() {

    class MtrxRoomMessagesDetailsHolder(view: View) : RecyclerView.ViewHolder(view) {
        var receiptName: TextView = view.findViewById(R.id.receipt_name)
        var receiptTimestamp: TextView = view.findViewById(R.id.receipt_timestamp)
        var receiptAvatar: CircleImageView = view.findViewById(R.id.receipt_avatar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MtrxRoomMessagesDetailsHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.mtrx_item_receipts, parent, false)
        return MtrxRoomMessagesDetailsHolder(itemView)
    }

    override fun onBindViewHolder(holder: MtrxRoomMessagesDetailsHolder, position: Int) {
        val item = list[position]

        // The skeleton is localized, so field order and separators follow the default locale; the
        // pattern and formatter are rebuilt on every bind.
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE MMM dd yyyy HH:mm")
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())

        holder.receiptName.text = if(item.displayName!=null) item.displayName else App.getAppContext().getString(R.string.mtrx_room_messages_unknow_user_name)
        // originServerTs is passed to Date as milliseconds since the epoch.
        holder.receiptTimestamp.text = simpleDateFormat.format(Date(item.originServerTs))
        if(item.avatarUrl!=null) {
            Ui.setImageView(App.getAppContext(), holder.receiptAvatar, item.avatarUrl)
        } else {
            // Setting the placeholder explicitly clears any avatar left over from a recycled row.
            holder.receiptAvatar.setImageDrawable(ResourcesCompat.getDrawable(App.getAppContext().resources, R.drawable.profile_placeholder, App.getAppContext().theme))
        }
    }

    /**
     * Size of the list given at construction; nothing in this adapter changes it.
     */
    override fun getItemCount(): Int = list.size
}
