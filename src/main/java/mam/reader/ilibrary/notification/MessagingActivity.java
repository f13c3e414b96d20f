/*
 * Shows a one-to-one message thread with the user passed in the launching Intent, loads its
 * history from the server page by page, sends new messages and shows incoming ones as they arrive.
 * onCreate starts a background event-stream subscription, builds the views, then loads the
 * conversation. A cached first page from local storage fills the list at once and is cleared when
 * the network reply arrives. getConversation, populateData and the request error handler share one
 * page counter, and each fetched page is inserted at the top of the adapter. A sent message
 * appears at once under a temporary id and is swapped for the server copy, or removed if sending
 * fails; block and report actions post to the server and then re-query status to refresh the two
 * tab icons.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.eventsource.client.EventSource;
import mam.reader.ilibrary.eventsource.client.EventSourceHandler;
import mam.reader.ilibrary.eventsource.client.MessageEvent;
import mam.reader.ilibrary.model.message.Message;
import mam.reader.ilibrary.model.message.MessageItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.olcm.WifiDetectDialog;
import mam.reader.ilibrary.util.EventSourceParser;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingActivity extends FragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        EventSourceHandler,WifiDetectDialog.WifiDetectDialogListener,WifiBroadcastReceiver.WifiReceiverListener{

    Activity mActivity;
    ZalvivioApp app;

    ImageView ibBlock;
    ImageView ibReport;

    ListView lv;
    MocoButton btnSend;
    EditText etMessage;
    MocoTextView tvLoadMore;

    /**
     * Last page loaded (1-based once a page has arrived, 0 before); getConversation pre-increments
     * it to choose the next page, so it must be rolled back when a request is retried.
     */
    int currentPage;
    /**
     * Total page count reported by the server; load-more is offered only while currentPage is
     * below this value.
     */
    int numPages;

    /**
     * Set while a conversation request is in flight, so loadMore cannot queue a second page
     * request on top of it.
     */
    boolean isLoading;
    MessageAdapter adapter;

    User user;

    MocoTextView tvTitle;
    MocoTextView tvReport;
    MocoTextView tvBlock;
    /**
     * Block and report state from the last status query; blockOrReport reads isBlocked to choose
     * between the block and unblock endpoints.
     */
    boolean isBlocked;
    boolean isReported;

    /**
     * Selector values for hasBlockOrReport; any value other than HAS_BLOCK gets the report body
     * and the report response handling.
     */
    static int HAS_REPORT = 1;
    static int HAS_BLOCK = 2;

    /**
     * Volatile because the executor thread in subscribeMessage assigns it while onDestroy reads it
     * on the main thread.
     */
    volatile EventSource eventSource;

    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "user" extra is required; getExtras() or the parcelable being absent makes every
        // later user.getId() call fail.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging);

        app = (ZalvivioApp) getApplication();
        mActivity = this;
        user = getIntent().getExtras().getParcelable("user");

        // The subscription thread only reads the user field and preferences here, so it can start
        // before the views exist; initView must still run before getConversation, which uses
        // adapter and tvLoadMore.
        subscribeMessage();
        initView();
        getConversation();

        // By this point the adapter may already hold the cached first page loaded synchronously
        // inside getConversation.
        app.log(this, "Adaper : " + adapter.getCount());
        // Two separate status queries go out, one per tab, each updating only its own icon and
        // label when it returns.
        hasBlockOrReport(HAS_REPORT);
        hasBlockOrReport(HAS_BLOCK);

        setContent();
    }

    void initView() {
        ibReport = findViewById(R.id.messaging_tab_report_icon);
        ibBlock = findViewById(R.id.messaging_tab_block_icon);

        tvReport = findViewById(R.id.messaging_tab_report_text);
        tvBlock = findViewById(R.id.messaging_tab_block_text);

        lv = findViewById(R.id.message_list);
        adapter = new MessageAdapter(mActivity, 0);
        lv.setAdapter(adapter);
        tvTitle = findViewById(R.id.messaging_tvUsername);
        etMessage = findViewById(R.id.messaging_etMessage);
        tvLoadMore = findViewById(R.id.messaging_tvLoadMore);
        tvLoadMore.setOnClickListener(this);
        btnSend = findViewById(R.id.messaging_btnSend);
        btnSend.setOnClickListener(this);
    }

    void setContent() {
        tvTitle.setText(user.getName() == null ? "Moco User" : user.getName());
    }

    public void back(View view) {
        finish();
    }

    /**
     * Queries whether the conversation partner is already blocked or reported and updates the
     * matching tab. With a non-null body Volley's JsonObjectRequest sends a POST, and the token,
     * recipient type and key are also repeated in the query string.
     */
    public void hasBlockOrReport(final int blockOrReport) {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("access_token",
                    app.getSharedPreferences().getString(
                            "access_token", ""));
            postObject.put("recipient_type", "User");
            postObject.put("recipient_key", user.getId());

            if (blockOrReport == HAS_BLOCK) {
                postObject.put("block_type", "Message");
            } else {
                postObject.put("report_type", "Message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(mActivity, response);

                try {
                    int code = parser.getMeta().getInt("code");
                    if (code == API.RESPONSE.SUCCESS) {
                        if (blockOrReport == HAS_BLOCK) {
                            // The server replies with the text "true" (any case) for an active
                            // block; any other text counts as not blocked.
                            isBlocked = parser.getDataString().equalsIgnoreCase("true");

                            if (isBlocked) {
                                ibBlock.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_block_inactive_41));
                                tvBlock.setText("Blocked");
                                tvBlock.setTextColor(getResources().getColor(R.color.grey));
                            } else {
                                ibBlock.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_block_active_39));
                                tvBlock.setText("Block");
                                tvBlock.setTextColor(getResources().getColor(R.color.black));

                            }

                        } else {


                            // Same rule as for blocking: the data text "true", in any case, marks
                            // the partner as already reported.
                            isReported = parser.getDataString().equalsIgnoreCase("true");

                            if (isReported) {
                                ibReport.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_report_inactive_40));
                                tvReport.setText("Reported");
                                tvReport.setTextColor(getResources().getColor(R.color.grey));
                            } else {
                                ibReport.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_report_active_38));
                                tvReport.setText("Report");
                                tvReport.setTextColor(getResources().getColor(R.color.black));
                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout reissues the same status query with the same selector; any other error
                // is ignored and the tab stays as it was.
                if (error instanceof TimeoutError) {
                    hasBlockOrReport(blockOrReport);
                }
            }
        };

        String urlBlockOrReport = "";
        if (blockOrReport == HAS_REPORT) {
            urlBlockOrReport = app.getBaseUrl() + API.MESSAGE_HAS_REPORT;
        } else {
            urlBlockOrReport = app.getBaseUrl() + API.MESSAGE_HAS_BLOCK;
        }

        urlBlockOrReport = urlBlockOrReport + "?access_token="
                + app.getToken() + "&recipient_type="
                + "User" + "&recipient_key="
                + user.getId();

        JsonObjectRequest reportBlockRequest = new JsonObjectRequest(urlBlockOrReport, postObject,
                listener, errorListener);

        app.getRequestQueue().add(reportBlockRequest);
    }

    /**
     * Button handler bound by id: the view with id messaging_block toggles block, any other view
     * files a report.
     */
    public void blockOrReport(final View button) {
        final int id = button.getId();

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("access_token", app.getToken());
            postObject.put("recipient_type", "User");
            postObject.put("recipient_key", user.getId());

            if (id == R.id.messaging_block) {
                postObject.put("block_type", "Message");
            } else {
                postObject.put("report_type", "Message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String urlBlock = "";
        if (id == R.id.messaging_block) {
            // Blocking toggles: when the last status query said blocked the unblock endpoint is
            // used, otherwise the block endpoint; report always goes to the report endpoint.
            if (isBlocked) {
                urlBlock = app.getBaseUrl() + API.MESSAGE_UNBLOCK_USER_POST;
            } else {
                urlBlock = app.getBaseUrl() + API.MESSAGE_BLOCK_POST;
            }
        } else {
            urlBlock = app.getBaseUrl() + API.MESSAGE_REPORT_POST;
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                app.log(this, response.toString());
                ResponseParser parser = new ResponseParser(mActivity, response);

                try {
                    int code = parser.getMeta().getInt("code");
                    if (code == API.RESPONSE.SUCCESS) {
                        if (id == R.id.messaging_block) {
                            // Rather than flipping the icon locally, success triggers a fresh
                            // status query, so the tab shows what the server now holds.
                            hasBlockOrReport(HAS_BLOCK);

                            // Records an analytics event with the signed-in user's stored id (0 if
                            // none is stored).
                            app.reportEvent("User", "Block", String.valueOf(app.getSharedPreferences().getInt("user_id", 0)), 0l);

                        } else {
                            hasBlockOrReport(HAS_REPORT);

                            app.reportEvent("User", "Report", String.valueOf(app.getSharedPreferences().getInt("user_id", 0)), 0l);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures only show a toast; isBlocked and the tab are left unchanged.
                app.longToast(app.getVolleyError(error));

            }
        };

        JsonObjectRequest blockReportRequest = new JsonObjectRequest(urlBlock, postObject, listener,
                errorListener);

        app.log(this, blockReportRequest.getUrl());

        app.getRequestQueue().add(blockReportRequest);

    }

    /**
     * Builds the local copy of an outgoing message: sender is the signed-in user from the stored
     * "user_id" (0 if absent), recipient is the conversation partner, and the time label is "just
     * now".
     */
    MessageItem generateMessageFromMe(String message) {
        MessageItem messageItem = new MessageItem();
        // This local shadows the user field, so this.user is used below to reach the conversation
        // partner.
        User user = new User();
        user.setId(app.getSharedPreferences().getInt("user_id", 0));
        messageItem.setSender(user);
        messageItem.setRecipient(this.user);

        Message messageText = new Message();
        messageText.setElapsedTime("just now");
        messageText.setRecipientId(this.user.getId());
        messageText.setSenderId(app.getSharedPreferences().getInt("user_id", 0));
        messageText.setMessage(message);

        messageItem.setMessage(messageText);
        return messageItem;
    }

    void sendMessage(final String msg) {
        // The input is cleared before the request so the user can type on; failure paths put the
        // text back.
        etMessage.setText("");

        final MessageItem messageItem = generateMessageFromMe(msg);
        // The current time in milliseconds serves as a temporary id so the success handler can
        // find this item again; two sends in the same millisecond would share one id.
        final long tempId = System.currentTimeMillis();
        messageItem.getMessage().setId(tempId);
        // Shown optimistically before the server answers, then scrolled into view at the bottom.
        adapter.add(messageItem);
        lv.smoothScrollToPosition(adapter.getCount() - 1);

        JSONObject userObject = new JSONObject();

        try {
            userObject
                    .put("access_token",
                            app.getSharedPreferences().getString("access_token", ""));
            userObject.put("recipient_id", user.getId());
            userObject.put("message",msg );
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body cannot be built the message stays in the list and no request is sent.
            return;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                app.log(this, response.toString());

                ResponseParser parser = new ResponseParser(mActivity, response);
                try {
                    int code = parser.getMeta().getInt("code");
                    if (code == API.RESPONSE.SUCCESS) {

                        MessageItem item = MessageItem.parse(parser.getDataObject());

                        // Only the Message part of the list item is replaced; sender and recipient
                        // stay as built locally.
                        adapter.replace(tempId, item.getMessage());

                    } else {
                        // A non-success code undoes the optimistic add: the text goes back into
                        // the input and the item is removed by identity, then the raw response is
                        // shown.
                        etMessage.setText(msg);
                        adapter.remove(messageItem);
                        app.shortToast(response.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure undoes the send the same way as a server rejection.
                etMessage.setText(msg);
                adapter.remove(messageItem);
                app.longToast(app.getVolleyError(error));
            }
        };

        String url = app.getBaseUrl() + API.MESSAGE_SEND_POST;

        JsonObjectRequest sendMsgRequest = new JsonObjectRequest(url, userObject, listener, errorListener);
        app.log(this, sendMsgRequest.getUrl());
        app.getRequestQueue().add(sendMsgRequest);

    }

    /**
     * Loads the cached first page written by getConversation, keyed by stored email, partner id
     * and app version, and feeds it through populateData as if it came from the server. A missing
     * file or malformed JSON leaves the list unchanged.
     */
    void getConversationFromSDCard() {

        String conversation = app.readText("." + app.getSharedPreferences().getString("email", "") +
                "_conversation_" + user.getId() + "_" + app.APP_VERSION + ".txt");

        JSONObject response = null;

        if (conversation != null) {
            try {
                response = new JSONObject(conversation);
                ResponseParser parser = new ResponseParser(mActivity, response);
                populateData(parser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True while the list holds cached data, so the first successful network page clears the list
     * before refilling it instead of duplicating entries.
     */
    boolean hasLoadFromSDCard;

    void getConversation() {

        // Only an empty list resets paging and reads the cache; a load-more call with items
        // present keeps the counters and asks for the next page.
        if (adapter.isEmpty()) {
            getConversationFromSDCard();
            hasLoadFromSDCard = true;
            numPages = 0;
            currentPage = 0;
        }

        isLoading = true;
        int offset = 0;
        if (currentPage > 0) {
            offset = adapter.getCount();
        }
        // The label doubles as a progress indicator while the request runs.
        tvLoadMore.setText("Loading earlier messages ...");
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                ResponseParser parser = new ResponseParser(mActivity, response);
                try {
                    int code = parser.getMeta().getInt("code");
                    if (code == API.RESPONSE.SUCCESS) {

                        // A success code without a "data" object means there is nothing to show;
                        // the data text is toasted instead.
                        if (response.optJSONObject("data") != null) {
                            if (hasLoadFromSDCard) {
                                hasLoadFromSDCard = false;
                                adapter.clear();
                            }
                            // Only page 1, the newest messages, is cached, so the next open of
                            // this conversation can show it before the network answers.
                            if (parser.getCurrentPage() == 1) {
                                app.copyToFilesDir(
                                        "." + app.getSharedPreferences().getString("email", "") +
                                                "_conversation_" + user.getId() + "_" + app.APP_VERSION + ".txt", response.toString());
                            }
                            populateData(parser);
                        } else {
                            app.shortToast(parser.getDataString());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after both success and non-success replies, so a rejected request still
                // frees loadMore.
                isLoading = false;
                lv.smoothScrollToPosition(adapter.getCount() - 1);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = false;
                tvLoadMore.setText("Click to load earlier messages");
                // Load-more visibility is recomputed from the counters before a retry adjusts
                // them.
                if (currentPage < numPages) {
                    tvLoadMore.setVisibility(View.VISIBLE);
                } else {
                    tvLoadMore.setVisibility(View.GONE);
                }
                if (error instanceof TimeoutError) {
                    // The URL pre-increments currentPage, so stepping it back here makes the retry
                    // ask for the same page; for example 0 becomes 1 for the request, drops to 0
                    // on timeout and becomes 1 again. If the list is still empty, the retry also
                    // re-reads the cache and resets the counters.
                    currentPage--;
                    getConversation();
                } else {
                    app.longToast(app.getVolleyError(error));
                }
            }
        };
        String url = app.getBaseUrl() + API.MESSAGE_CONVERSATION_GET;

        // Pre-increment: the page sent is one past the last page loaded, and currentPage already
        // holds that number before any reply.
        url = url + "?access_token=" + app.getSharedPreferences().getString("access_token", "")
                + "&sender_id=" + user.getId()
                + "&per_page=" + app.PER_PAGE
                + "&page=" + ++currentPage;

        JsonObjectRequest getConvoRequest = new JsonObjectRequest(url, null, listener, errorListener);
        app.getRequestQueue().add(getConvoRequest);
    }

    /**
     * Takes the page counters from the response, then inserts each item at its own index from 0,
     * so a page keeps its order and sits above everything already shown. For example, a list [c,
     * d] with page 2 holding [a, b] becomes [a, b, c, d]. Items that fail to parse are skipped.
     */
    void populateData(ResponseParser parser) {
        currentPage = parser.getCurrentPage();
        numPages = parser.getNumPages();

        for (int i = 0; i < parser.getDataDataArray().length(); i++) {
            JSONObject itemObject;
            try {
                itemObject = parser.getDataDataArray().getJSONObject(i);
                MessageItem item = MessageItem.parse(itemObject);
                adapter.insert(item, i);
                lv.smoothScrollToPosition(0);
            } catch (JSONException e) {
                continue;
            }
        }

        tvLoadMore.setText("Click to load earlier messages");
        // A single-page conversation scrolls to the newest message at the bottom.
        if (currentPage == numPages && currentPage == 1) {
            lv.smoothScrollToPosition(adapter.getCount() - 1);
        }

        // For example, with 3 pages, page 1 shows the load-more label and scrolls to the bottom,
        // page 2 keeps the label, and page 3 hides it.
        if (currentPage < numPages) {

            tvLoadMore.setVisibility(View.VISIBLE);
            if (currentPage == 1) {
                lv.smoothScrollToPosition(adapter.getCount() - 1);
            }
        } else {
            tvLoadMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.messaging_btnSend:
                String msg = etMessage.getText().toString();
                // Empty input is ignored; whitespace-only text is still sent.
                if (msg.length() > 0) {
                    sendMessage(msg);
                }
                break;
            case R.id.messaging_tvLoadMore:
                loadMore();
                break;
        }
    }

    @Override
    public void onClose() {
        app.showLandingPage(mActivity);
    }

    /**
     * Ignores taps while a page is loading or when every page is already loaded.
     */
    void loadMore() {
        if (!isLoading && currentPage < numPages) {
            app.log(this, "LOADING PAGE / CURRENT " + currentPage);
            getConversation();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        app.log(this, firstVisibleItem + " ; " + visibleItemCount
                + " : " + totalItemCount);
    }

    void stopTimer(){
        if(timer != null) timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.reportScreen("User.Messaging");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Opens a server-sent event stream on a background thread, since connecting must not block the
     * main thread. The subscription key joins the partner id and the signed-in user id, and events
     * come back through onConnect, onMessage and onError.
     */
    void subscribeMessage() {
        Executor executor = Executors.newCachedThreadPool();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int userId = app.getSharedPreferences().getInt("user_id", 0);
                int senderId = user.getId();
                URI uri;
                try {
                    uri = new URI("http://events.example:7777/subscribe?events=" + senderId + "-" + userId);

                    app.log("uri messaging", uri.toString());
                    app.log(this, uri.toString());
                    eventSource = new EventSource(uri, MessagingActivity.this);
                    // The activity may be destroyed before this thread runs; skipping connect then
                    // avoids opening a stream that onDestroy had no instance to close.
                    if (!isDestroyed())
                        eventSource.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopTimer();
        // Null when the subscription thread has not yet built the stream.
        if (eventSource != null)
            eventSource.close();
    }

    @Override
    public void onConnect() throws Exception {
        app.log(this, "CONNECT");
    }

    /**
     * Turns an incoming event into a list item from the partner to the signed-in user. The item
     * gets no message id, so replace never matches it.
     */
    @Override
    public void onMessage(String event, MessageEvent message) throws Exception {
        String convo = new EventSourceParser(message.data).getDefaultMessage();

        final MessageItem messageItem = new MessageItem();
        // Here the field is still the partner; the local declared on the next line shadows it for
        // the rest of the method, hence this.user below.
        messageItem.setSender(user);
        User user = new User();
        user.setId(app.getSharedPreferences().getInt("user_id", 0));
        messageItem.setRecipient(user);

        Message messageText = new Message();
        messageText.setElapsedTime("just now");
        messageText.setSenderId(this.user.getId());
        messageText.setRecipientId(app.getSharedPreferences().getInt("user_id", 0));
        messageText.setMessage(convo);

        messageItem.setMessage(messageText);

        // Only the adapter update and the scroll are posted to the main thread, where the
        // ArrayAdapter and ListView must be changed.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.addMessageItem(messageItem);
                lv.smoothScrollToPosition(lv.getCount() - 1);
            }
        });
    }

    @Override
    public void onError(Throwable t) {
        app.log(this, t.toString());
    }

    /**
     * List adapter with two row layouts: messages whose sender id equals the stored "user_id" use
     * the outgoing layout, all others the incoming layout with an avatar.
     */
    class MessageAdapter extends ArrayAdapter<MessageItem> {
        int TYPE_FROM_ME = 0;
        int TYPE_FROM_FRIEND = 1;

        /**
         * One holder field is shared across rows; getView reassigns it from the row's tag on each
         * call, so it is valid only within that call.
         */
        Holder holder;
        Context context;

        public MessageAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;

        }

        @Override
        public int getItemViewType(int position) {
            MessageItem item = getItem(position);
            if (item.getSender().getId() ==
                    app.getSharedPreferences().getInt("user_id", 0)) {
                return TYPE_FROM_ME;
            } else {
                return TYPE_FROM_FRIEND;
            }
        }

        /**
         * Swaps the message of the first item whose id equals tempId; the list is refreshed even
         * when nothing matched.
         */
        public void replace(long tempId, Message newItem) {
            for (int i = 0; i < getCount(); i++) {
                MessageItem item = getItem(i);
                if (item.getMessage().getId() == tempId) {
                    item.setMessage(newItem);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two values getItemViewType returns, so ListView hands back only a
            // recycled row of the same type.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageItem item = getItem(position);
            int type = getItemViewType(position);
            app.log(this, "POST " + position + " / " + type);
            app.log(this, item.getMessage().getSenderId() +
                    " / " + app.getActiveUser().getId());
            if (convertView == null) {
                holder = new Holder();
                switch (type) {
                    // Type 0 (outgoing) has no avatar view, so ivAvatar stays null for these rows
                    // and the avatar step below is skipped.
                    case 0:
                        convertView = LayoutInflater.from(mActivity).inflate(
                                R.layout.conversation_adapter_to, null);
                        break;
                    case 1:
                        convertView = LayoutInflater.from(mActivity).inflate(
                                R.layout.conversation_adapter_from, null);
                        holder.ivAvatar = convertView.findViewById(
                                R.id.conversation_adapter_ivAvatar);
                        break;
                    default:
                        break;
                }

                holder.tvMessage = convertView
                        .findViewById(R.id.conversation_adapter_tvMessage);
                holder.tvTime = convertView.findViewById(R.id.conversation_adapter_tvTime);

                convertView.setTag(holder);
            }
            holder = (Holder) convertView.getTag();

            String userPicture = item.getSender().getAvatar();

            if (holder.ivAvatar != null) {
                app.getUniversalImageLoader().displayImage(userPicture,
                        holder.ivAvatar,
                        app.getCircleDisplayOption(ZalvivioApp.USER_AVATAR),
                        app.getFirstAnimationDisplay());
            }

            String messageText = item.getMessage().getMessage();
            // Turns the two-character sequence backslash-n into a line break, since the text is
            // rendered as HTML, where plain newlines would be collapsed.
            if (messageText.contains("\\n")) {
                messageText = messageText.replace("\\n", "<br/>");
            }
            holder.tvMessage.setText(Html.fromHtml(messageText));
            holder.tvTime.setText(app.getInterval(item.getMessage().getCreated()));

            return convertView;
        }

        /**
         * Appends the item and returns the new count.
         */
        int addMessageItem(MessageItem item) {
            add(item);
            return getCount();
        }
    }

    class Holder {
        ImageView ivAvatar;
        MocoTextView tvMessage;
        MocoTextView tvTime;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the keyboard state becomes not hidden the list jumps to the newest message; the
        // null check covers changes that arrive before initView has built the adapter.
        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            if (adapter != null) {
                lv.smoothScrollToPosition(adapter.getCount() - 1);
            }
        }
    }
}
