/*
 * Shows one chat message in detail, using the message and room ids passed in the launching
 * intent's extras. The id pair is used twice: once to look up the formatted message, shown through
 * the ordinary message adapter switched into details mode, and once to fetch that message's read
 * receipts for a second list. Between the two lists, the screen shows the sender's display name
 * and the send time, formatted for the device locale.
 */
package com.galvevik.vera.ui.activities

import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvevik.vera.R
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages
import com.galvevik.vera.mtrxwrapper.utils.MtrxMessageReceipts
import com.galvevik.vera.ui.adapters.MtrxRoomMessagesDetailsRecyclerViewAdapter
import com.galvevik.vera.ui.adapters.MtrxRoomMessagesRecyclerViewAdapter
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.Ui
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class MtrxRoomMessageDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mtrx_room_message_detail)
        Ui.setupToolBar(this, R.id.toolbar_subpage)
        Ui.setToolbarTitle(this, R.string.mtrx_room_detail_activity)
        val extras: Bundle? = intent.extras
        if (extras == null) {
            Logger.i("No bundle close activity.")
            finish()
        }
        // Both ids are read with an empty-string default, so a bundle that lacks a key yields ""
        // rather than null.
        val eventId = extras?.getString("id", "")
        val roomId = extras?.getString("roomId", "")
        // this detailed recyclerView will have the single message details
        val detailsRv: RecyclerView = findViewById(R.id.room_message)
        // this detailed recyclerView will have the message receipts data
        val msgRecRv: RecyclerView = findViewById(R.id.room_receipts)

        val mLayoutManager = LinearLayoutManager(this)

        // create the list of single message
        val messages = ArrayList<MtrxMessage>(0)

        // get the formatted message details
        val msg = MtrxRoomMessages.getFormatedMessage(eventId, roomId)
        // When the lookup finds nothing, the list stays empty and the details RecyclerView shows
        // no rows.
        if (msg != null) messages.add(msg)

        // The adapter is built over a list of at most one message; setDetailsMessage(true) below
        // switches it from its normal chat-row layout to the detailed layout.
        val adapter = MtrxRoomMessagesRecyclerViewAdapter(
            messages,
            roomId
        )

        // show the message in details mode
        adapter.setDetailsMessage(true)

        mLayoutManager.orientation = RecyclerView.VERTICAL

        detailsRv.layoutManager = mLayoutManager
        detailsRv.adapter = adapter

        // When msg is null, the label is formatted with a null sender name.
        findViewById<TextView>(R.id.sent_label).text = getString(R.string.mtrx_room_detail_message_sent, msg?.senderDisplayName)
        // getBestDateTimePattern keeps the fields of the skeleton but reorders them and adds
        // separators to suit the current locale.
        val dateFormat: SimpleDateFormat = SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE MMM dd yyyy HH:mm"), Locale.getDefault())
        // The timestamp is passed to Date(long), which reads it as milliseconds since the epoch;
        // without a message, the sent field keeps its layout text.
        if (msg != null) findViewById<TextView>(R.id.sent).text = dateFormat.format(Date(msg.timestamp))

        // manage the receipts data, pass it to adapter and assign it to RecyclerView
        val receipts = MtrxMessageReceipts.getReadReceipt(eventId, roomId)
        // The receipts for the same event and room fill the second list, which uses its own
        // LinearLayoutManager because a layout manager cannot be shared between RecyclerViews.
        val adapter2 = MtrxRoomMessagesDetailsRecyclerViewAdapter(receipts)
        msgRecRv.layoutManager = LinearLayoutManager(this)
        msgRecRv.adapter = adapter2
    }
}
