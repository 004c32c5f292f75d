/*
 * Shows the user's conversations and a horizontal strip of chat requests, loaded page by page from
 * the messages API. onCreateView wires the views, pull-to-refresh and an endless-scroll listener.
 * Those, the visibility hook and reload all call initMessages, which posts take and skip with the
 * token. Its callback then either replaces or extends messagesList, rebuilds the adapters on a
 * full load and toggles the empty view. The request dialog's accept and decline buttons edit the
 * requests list in place, call the accept or block endpoint and then refresh the main activity's
 * badge.
 */
package com.quadavik.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;
import com.quadavik.app.activities.MessageActivity;
import com.quadavik.app.activities.ProfileActivity;
import com.quadavik.app.adapters.MessagesAdapter;
import com.quadavik.app.adapters.MessagesRequestAdapter;
import com.quadavik.app.classes.Messages;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.CustomTextView;
import com.quadavik.app.util.DateTimeUtil;
import com.quadavik.app.util.EndlessRecyclerOnScrollListener;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment {

    /**
     * Set to this in every onCreateView, so getInstance returns the fragment whose view was
     * created last, or null before any view exists.
     */
    public static MessagesFragment fragment;
    /**
     * Replaced by onAttach when the host is MainActivity, by onCreateView, by each request click
     * and by reload; the Ajax calls and the request dialog are built on whatever it holds at that
     * moment.
     */
    public Activity activity;
    Context context;
    String token;
    Toolbar toolbarFragment;
    RecyclerView listView, listViewRequests;
    List<Messages> messagesList;
    List<Messages> messagesRequestsList;
    MessagesAdapter messagesAdapter;
    MessagesRequestAdapter messagesRequestsAdapter;
    ProgressBar progressBar;
    /**
     * take is the page size sent to the API and skip the offset. Each further page adds take to
     * skip, so with take 20 the second request asks for skip 20 and the third for skip 40.
     * Refresh, reload and Retry put skip back to 0.
     */
    int take=20, skip=0;
    LinearLayout nothingToShow;
    SwipeRefreshLayout swiperefresh;
    /**
     * Reset to 1 and incremented alongside skip, but nothing in this class reads it.
     */
    int messagesPaging = 1;
    /**
     * Passed to Ajax.with for the list load and the accept call. Retry raises it from 100 to 5000,
     * and it stays raised for every later load.
     */
    int timeout=100;
    CollapsingToolbarLayout linearLayoutRequests;
    CustomTextView requestHeadline;
    /**
     * False while a list load is running and true once its response is handled; this class only
     * writes it.
     */
    boolean idle =  true;
    boolean sendMessage=false;
    /**
     * Becomes true on the first handled response. Until then, the fragment becoming visible starts
     * a load. After that, only refresh, scrolling, reload or Retry load again.
     */
    public boolean userLoaded = false;

    /**
     * Stays null until onCreateView inflates the layout. setUserVisibleHint checks it so that a
     * visibility change arriving first cannot reach initMessages while swiperefresh is still null.
     */
    View view=null;

    /**
     * Loads on the first visibility, but only if the views exist. If the hint comes before the
     * view, onCreateView sees the hint and loads instead, so either call order leads to exactly
     * one first load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && userLoaded == false)
        {
            if(view != null) {
                initMessages(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The application context is used for Picasso, the adapters, the date formatter and the
        // toast. The activity itself is kept separately for Ajax and dialogs.
        context = this.getActivity().getApplicationContext();
        activity = getActivity();
        // The auth token is appended as a query parameter to every API URL this fragment calls.
        token = Functions.getAuthCode(context);
        fragment=this;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_messages, container, false);

        ImageView img = (ImageView) view.findViewById(R.id.no_content_image);
        Picasso.with(context).load(R.drawable.messages_icon).into(img);

        nothingToShow=(LinearLayout)view.findViewById(R.id.nothingToShow);

        swiperefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // Pull-to-refresh restarts from the first page and replaces the list instead of appending
        // to it.
        swiperefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        messagesPaging = 1;
                        skip=0;
                        initMessages(false);
                    }

                }
        );

        listViewRequests = (RecyclerView) view.findViewById(R.id.listViewRequests);
        listView = (RecyclerView) view.findViewById(R.id.messageList);


        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);

        // Each time the listener reports the end of the list, the offset moves forward one page
        // and initMessages(true) appends the result. After the first load, skip goes from 0 to 20.
        listView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager)
        {
            @Override
            public void onLoadMore(int current_page) {
                skip += take;
                messagesPaging++;

                initMessages(true);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        requestHeadline =(CustomTextView) view.findViewById(R.id.requestHeadline);

        // Hidden from the start; the swipe layout's own spinner shows loading instead.
        progressBar.setVisibility(View.GONE);

        linearLayoutRequests = (CollapsingToolbarLayout) view.findViewById(R.id.linearLayoutRequests);

        // Covers a fragment that was already marked visible before its view was created.
        if(getUserVisibleHint() && userLoaded == false){
            initMessages(false);
        }

        return view;
    }

    // Load messages
    void initMessages(final boolean reload){

        idle=false;
        // The spinner stays on until Done. Retry calls this method again, which keeps the spinner
        // on.
        swiperefresh.setRefreshing(true);
        Ajax.with(activity, timeout)
                .Url(URLs.getAPIUrl_Messages() + "&token=" + token)
                .Parameter(new HashMap<String, String>() {{
                    put("take", String.valueOf(take));
                    put("skip", String.valueOf(skip));
                }})
                .Call(new Ajax.Callback() {
                    @Override
                    public void Done(String response, boolean success) throws JSONException {
                        // Set before parsing, so a response that fails to parse still stops the
                        // visibility hook from loading again. responseObject.get throws JSONException if
                        // "messages" or "requests" is absent.
                        userLoaded = true;
                        JSONObject responseObject = new JSONObject(response);
                        List<Messages> page = JSON.fromJson(Messages.class, (JSONArray) responseObject.get("messages"));
                        // A further page joins the shown list, which the adapter shares.
                        if (reload) messagesList.addAll(page); else messagesList = page;
                        final List<Messages> requests = JSON.fromJson(Messages.class, (JSONArray) responseObject.get("requests"));
                        // Only a full load shows its requests; a further page's stay unshown.
                        if (!reload) messagesRequestsList = requests;

                        // Reformats the time of every message in the list, including earlier
                        // pages, on each load. A new formatter is built for each entry.
                        for(int i = 0; i < messagesList.size(); i ++){
                            DateTimeUtil dateTimeUtil = new DateTimeUtil(context,"dd.MM.yyyy", "HH:mm",true);

                            messagesList.get(i).timespan = dateTimeUtil.get
                                    (messagesList.get(i).Created);
                        }
                        // Only a full load builds the adapters and the request strip. An appended
                        // page falls through to the notify branch further down.
                        if (!reload){
                            messagesAdapter = new MessagesAdapter(context,
                                    new MessagesAdapter.Callback() {
                                        @Override
                                        public void Click(int position, Messages entity) {
                                            // Set new status
                                            entity.statusID = 1;
                                            messagesAdapter.notifyDataSetChanged();

                                            Intent message = new Intent(getActivity(), MessageActivity.class);
                                            message.putExtra("userID", entity.toUserID);
                                            message.putExtra("conversationID", entity.ConversationID);
                                            message.putExtra("fullname", entity.viewname);
                                            message.putExtra("position", position);

                                            // Sends an empty string when the entry has no avatar,
                                            // so the extra is always present.
                                            message.putExtra("profilePicture", entity.avatar != null ? entity.avatar.pictureMedium : "");


                                            startActivityForResult(message, 7612);

                                        }
                                    }, messagesList);

                            listView.setAdapter(messagesAdapter);

                            // On a full load, the strip is shown only when the response has
                            // requests; otherwise it is hidden.
                            if (requests.size() > 0) {
                                linearLayoutRequests.setVisibility(View.VISIBLE);

                                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                                listViewRequests.setLayoutManager(linearLayoutManager);

                                // The adapter is built over the local requests list. On a full
                                // load this is the same object as messagesRequestsList, so accept
                                // and decline removals also show through getMessagesRequestsList.
                                messagesRequestsAdapter = new MessagesRequestAdapter(context, requests, new MessagesRequestAdapter.Callback() {
                                    @Override
                                    public void Click(final int Position, final Messages Message) {
                                        // Show the message request dialog
                                        activity = getActivity();
                                        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
                                        dialog.setContentView(R.layout.dialog_message_request);
                                        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.activity_message);
                                        // Tapping the outer layout dismisses the dialog. The inner
                                        // layout gets an empty listener, so taps on the dialog
                                        // content are consumed there and do not dismiss it.
                                        linearLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        LinearLayout innerLayout = (LinearLayout) dialog.findViewById(R.id.activity_message_inner);
                                        innerLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        });
                                        CustomTextView message = (CustomTextView) dialog.findViewById(R.id.message);
                                        message.setText(Message.message);
                                        CustomTextView headline = (CustomTextView) dialog.findViewById(R.id.headline);
                                        // Shows the name followed by the age in parentheses, for
                                        // example "name (24)".
                                        headline.setText(Message.viewname + " " + "(" + Message.age + ")");

                                        final String profilePicture = Message.avatar!=null?Message.avatar.pictureMedium:"";
                                        final ImageView pic=       (ImageView) dialog.findViewById(R.id.pictureMedium);
                                        // Tapping the picture opens the request author's profile
                                        // with the zoom transition, passing along the same picture
                                        // URL.
                                        pic.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(activity,ProfileActivity.class);
                                                intent.putExtra("userID", Message.authorUserID);
                                                intent.putExtra("pictureMedium", profilePicture);


                                                startActivity(intent);
                                                activity.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                                            }
                                        });
                                        // Uses the placeholder drawable when the request has no
                                        // avatar URL.
                                        if (profilePicture != "" && !profilePicture.equals("")){
                                            Picasso.with(context).load(profilePicture).into(pic);
                                        }else{
                                            Picasso.with(context).load(R.drawable.dummy_male).into(pic);
                                        }


                                        CustomTextView decline = (CustomTextView) dialog.findViewById(R.id.decline);
                                        decline.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Removes the entry by the index captured when the
                                                // dialog opened. The strip is hidden once nothing is
                                                // left, and the headline switches between the
                                                // singular string for one request and the plural
                                                // string formatted with the count, for example 3.
                                                requests.remove(Position);
                                                messagesRequestsAdapter.notifyDataSetChanged();

                                                if (requests.size() == 0) {
                                                    linearLayoutRequests.setVisibility(View.GONE);
                                                }

                                                dialog.dismiss();

                                                if(activity != null &&isAdded()) {
                                                    requestHeadline.setText(requests.size() == 1 ? activity.getApplicationContext().getResources().getString(R.string.chat_request) : activity.getResources().getString(R.string.chat_requests, requests.size()));
                                                }

                                                // Declining calls the block-user endpoint with the
                                                // author and the conversation. The response only
                                                // triggers a badge refresh on the main activity.
                                                Ajax.with(context)
                                                        .Url(URLs.getAPIUrl_UserBlockUser() + "&token=" + token)
                                                        .Parameter(new HashMap<String, String>() {
                                                            {
                                                                put("profileUserID", String.valueOf(Message.authorUserID));
                                                                put("conversationID", String.valueOf(Message.ConversationID));
                                                            }
                                                        })
                                                        .Call(new Ajax.Callback() {
                                                            @Override
                                                            public void Done(String response, boolean success) throws JSONException {

                                                                if (MainActivity.mainActivity != null) {
                                                                    MainActivity.mainActivity.initMessagesBadge();
                                                                }

                                                            }

                                                            @Override
                                                            public void Progress(String response) {

                                                            }

                                                            @Override
                                                            public void Retry() {

                                                            }
                                                        });
                                            }
                                        });
                                        CustomTextView accept = (CustomTextView) dialog.findViewById(R.id.accept);
                                        accept.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // If the removal throws, the exception is swallowed
                                                // and the rest of accept still runs.
                                                try {
                                                    requests.remove(Position);
                                                }catch (Exception ex){

                                                }
                                                messagesRequestsAdapter.notifyDataSetChanged();

                                                if (requests.size() == 0) {
                                                    linearLayoutRequests.setVisibility(View.GONE);
                                                }

                                                // Posted to the list's message queue, so the
                                                // accepted request is inserted at the top of the
                                                // conversations and scrolled to after the current
                                                // click finishes.
                                                listView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        messagesAdapter.add(0, Message);
                                                        messagesAdapter.notifyDataSetChanged();
                                                        listView.smoothScrollToPosition(0);
                                                    }
                                                });

                                                dialog.dismiss();

                                                if(activity != null &&isAdded()) {
                                                    requestHeadline.setText(requests.size() == 1 ? activity.getApplicationContext().getResources().getString(R.string.chat_request) : activity.getResources().getString(R.string.chat_requests, requests.size()));
                                                }

                                                // Tells the server to accept the conversation, then
                                                // opens it. The conversation screen gets
                                                // requestPosition here instead of position.
                                                Ajax.with(activity, timeout)
                                                        .Url(URLs.getAPIUrl_MessagesAccept() + "&token=" + token)
                                                        .Parameter(new HashMap<String, String>() {
                                                            {
                                                                put("ConversationID", String.valueOf(Message.ConversationID));
                                                            }
                                                        })
                                                        .Call(new Ajax.Callback() {
                                                            @Override
                                                            public void Done(String response, boolean success) throws JSONException {
                                                                if (MainActivity.mainActivity != null) {
                                                                    MainActivity.mainActivity.initMessagesBadge();
                                                                }
                                                            }

                                                            @Override
                                                            public void Progress(String response) {

                                                            }

                                                            @Override
                                                            public void Retry() {

                                                            }
                                                        });

                                                Intent message = new Intent(getActivity(), MessageActivity.class);
                                                message.putExtra("userID", Message.toUserID);
                                                message.putExtra("conversationID", Message.ConversationID);
                                                message.putExtra("fullname", Message.viewname);
                                                message.putExtra("requestPosition", Position);

                                                message.putExtra("profilePicture", Message.avatar != null ? Message.avatar.pictureMedium : "");


                                                startActivityForResult(message, 7612);

                                            }
                                        });

                                        // The dialog is shown only while the activity is alive;
                                        // otherwise a short toast appears instead.
                                        if (activity != null && !activity.isFinishing()) {
                                            dialog.show();
                                        } else {
                                            Toast.makeText(context, "Error - " + linearLayout + "-" + String.valueOf(activity.isFinishing()), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                listViewRequests.setAdapter(messagesRequestsAdapter);

                                if (activity != null && isAdded()) {
                                    requestHeadline.setText(requests.size() == 1 ? activity.getApplicationContext().getResources().getString(R.string.chat_request) : activity.getResources().getString(R.string.chat_requests, requests.size()));
                                }
                            }else{
                                linearLayoutRequests.setVisibility(View.GONE);
                            }



                        }else if (messagesList.size() > 0){
                            // Skipped when the list is empty, for example when a further page is
                            // appended to an empty first load.
                            messagesAdapter.notifyDataSetChanged();
                        }
                        swiperefresh.setRefreshing(false);
                        idle=true;
                        // The empty view appears only after a full load that returned no messages
                        // and no requests. Any appended page hides it, even an empty one.
                        if (messagesList.size() == 0 && reload == false && requests.size()==0) {
                            nothingToShow.setVisibility(View.VISIBLE);
                        }else{
                            nothingToShow.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void Progress(String response) {

                    }

                    @Override
                    public void Retry() {
                        // Retries as a full load from the first page with the longer timeout,
                        // whatever the original reload flag was.
                        timeout=5000;
                        skip=0;
                        messagesPaging=1;
                        initMessages(false);
                    }
                });
    }

    /**
     * Takes the host activity as soon as the fragment attaches, when the host is MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Returns false in both branches; ACTION_OUTSIDE only adds a console line. This class does not
     * call it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            System.out.println("TOuch outside the dialog ******************** ");
            return false;
        }
        return false;
    }

    /**
     * The getters expose the live adapters and lists, so other screens edit the same objects shown
     * here. The lists are null before the first response.
     */
    public MessagesAdapter getMessagesAdapter() {
        return messagesAdapter;
    }

    public List<Messages> getMessagesList() {
        return messagesList;
    }

    public LinearLayout getNothingToShow() {
        return nothingToShow;
    }

    public MessagesRequestAdapter getMessagesRequestsAdapter() {
        return messagesRequestsAdapter;
    }

    public List<Messages> getMessagesRequestsList() {
        return messagesRequestsList;
    }

    /**
     * Keeps the previous activity when null is passed, then runs a full first-page reload on that
     * activity's UI thread, so callers on other threads can use it.
     */
    public void reload(Activity activity) {
        if (activity != null){
            this.activity = activity;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                skip = 0;
                messagesPaging = 1;
                initMessages(false);
            }
        });

    }

    /**
     * Returns the fragment from the most recent onCreateView, or null.
     */
    public static MessagesFragment getInstance(){
        return fragment;
    }

    /**
     * Marks the first conversation with a matching ID as read, with zero unread messages, and
     * redraws the list. It does nothing before the adapter exists or when no entry matches.
     */
    public void UpdateList(int conversationID) {

        if (messagesAdapter == null){
            return;
        }

        for (int i = 0; i < messagesAdapter.getCount(); i ++){
            if (messagesAdapter.getItem(i).ConversationID == conversationID){
                messagesAdapter.getItem(i).statusID = 1;
                messagesAdapter.getItem(i).numberOfUnreadedMessages = 0;
                messagesAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Adds nothing to the base class; loading is driven by visibility instead.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
