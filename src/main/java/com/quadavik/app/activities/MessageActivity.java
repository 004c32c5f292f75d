package com.quadavik.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quadavik.app.R;
import com.quadavik.app.adapters.MessageAdapter;
import com.quadavik.app.classes.Messages;
import com.quadavik.app.fragments.MessagesFragment;
import com.quadavik.app.services.KeyboardAttachListener;
import com.quadavik.app.util.Ajax;
import com.quadavik.app.util.Application;
import com.quadavik.app.util.DateTimeUtil;
import com.quadavik.app.util.Functions;
import com.quadavik.app.util.JSON;
import com.quadavik.app.util.URLs;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation with the user in the "userID" extra. Typing is reported over the updates
 * socket, and the peer's typing and presence arrive through the on... methods from any thread.
 */
public class MessageActivity extends AppCompatActivity {

    static MessageActivity messageActivity;

    Activity activity;
    Context context;
    String token;

    int userID;
    int conversationID;

    ListView listView;
    MessageAdapter messageAdapter;
    EditText messageText;
    TextView status;

    boolean typing = false;
    boolean keyboardShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        activity = this;
        context = getApplicationContext();
        token = Functions.getAuthCode(context);

        userID = getIntent().getIntExtra("userID", 0);
        conversationID = getIntent().getIntExtra("conversationID", 0);
        String profilePicture = getIntent().getStringExtra("profilePicture");

        ((TextView) findViewById(R.id.fullname)).setText(getIntent().getStringExtra("fullname"));
        // Picasso refuses an empty path, and callers pass "" when there is no picture.
        if (profilePicture != null && !profilePicture.isEmpty()) {
            Picasso.with(context).load(profilePicture).into((ImageView) findViewById(R.id.profilePicture));
        }
        status = (TextView) findViewById(R.id.status);

        listView = (ListView) findViewById(R.id.messageList);
        // The peer's ID picks message_item for the peer's messages and message_item_own for ours.
        messageAdapter = new MessageAdapter(this, userID, new MessageAdapter.Callback() {
            @Override
            public void OnPictureClick(int userID) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("userID", userID);
                startActivity(intent);
            }
        });
        listView.setAdapter(messageAdapter);

        messageText = (EditText) findViewById(R.id.messageText);
        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The peer is told once when typing starts and once when the field is empty again.
                if (!typing && s.length() > 0) {
                    typing = true;
                    ((Application) getApplication()).sendSocketMessage("startTyping", userID);
                } else if (typing && s.length() == 0) {
                    typing = false;
                    ((Application) getApplication()).sendSocketMessage("endTyping", userID);
                }
            }
        });

        Button sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Scrolls to the newest message when the keyboard opens.
        new KeyboardAttachListener(activity, new KeyboardAttachListener.KeyBoardAttachCallback() {
            @Override
            public void onShow() {
                if (!keyboardShown) {
                    keyboardShown = true;
                    listView.setSelection(messageAdapter.getCount() - 1);
                }
            }

            @Override
            public void onFirstShow() {
            }

            @Override
            public void onHide() {
                keyboardShown = false;
            }
        }, findViewById(R.id.rootLayout));

        messageActivity = this;

        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageActivity == this) {
            messageActivity = null;
        }
    }

    /**
     * The open chat, or null when none is open.
     */
    public static MessageActivity getInstance() {
        return messageActivity;
    }

    /**
     * Called from push services on their own thread. Only this conversation is reloaded.
     */
    public void reload(final int conversationID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (conversationID == MessageActivity.this.conversationID) {
                    load();
                }
            }
        });
    }

    public void onStartTyping(int userID) {
        showStatus(userID, R.string.message_typing);
    }

    public void onEndTyping(int userID) {
        showStatus(userID, R.string.message_online);
    }

    public void onUserOnline(int userID) {
        showStatus(userID, R.string.message_online);
    }

    public void onUserOffline(int userID) {
        showStatus(userID, R.string.message_offline);
    }

    /**
     * Socket events come on the socket's thread and may concern other users.
     */
    void showStatus(final int userID, final int text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (userID == MessageActivity.this.userID) {
                    status.setText(text);
                }
            }
        });
    }

    /**
     * Loads the whole conversation. A chat opened without a conversation ID learns it from the
     * first message.
     */
    void load() {
        Ajax.with(context)
            .Url(URLs.getAPIUrl_Message() + "&token=" + token)
            .Parameter(new HashMap<String, String>() {{
                put("conversationID", String.valueOf(conversationID));
                put("userID", String.valueOf(userID));
            }})
            .Call(new Ajax.Callback() {
                @Override
                public void Done(String response, boolean success) throws JSONException {
                    List<Messages> messages = JSON.fromJson(Messages.class, new JSONObject(response).getJSONArray("messages"));

                    for (int i = 0; i < messages.size(); i++) {
                        DateTimeUtil dateTimeUtil = new DateTimeUtil(context, "dd.MM.yyyy", "HH:mm", true);
                        messages.get(i).timespan = dateTimeUtil.get(messages.get(i).Created);
                    }

                    if (conversationID == 0 && messages.size() > 0) {
                        conversationID = messages.get(0).ConversationID;
                    }

                    messageAdapter.clear();
                    messageAdapter.addAll(messages);
                    listView.setSelection(messageAdapter.getCount() - 1);

                    // The conversation is read now: the inbox row and the badge follow.
                    if (MessagesFragment.getInstance() != null) {
                        MessagesFragment.getInstance().UpdateList(conversationID);
                    }
                    if (MainActivity.mainActivity != null) {
                        MainActivity.mainActivity.initMessagesBadge();
                    }
                }

                @Override
                public void Progress(String progress) {
                }

                @Override
                public void Retry() {
                }
            });
    }

    /**
     * An empty message sends nothing. The conversation is reloaded once the server has it.
     */
    void send() {
        final String message = messageText.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        messageText.setText("");

        Ajax.with(context)
            .Url(URLs.getAPIUrl_SaveMessage() + "&token=" + token)
            .Parameter(new HashMap<String, String>() {{
                put("conversationID", String.valueOf(conversationID));
                put("userID", String.valueOf(userID));
                put("message", message);
            }})
            .Call(new Ajax.Callback() {
                @Override
                public void Done(String response, boolean success) throws JSONException {
                    load();
                }

                @Override
                public void Progress(String progress) {
                }

                @Override
                public void Retry() {
                }
            });
    }
}
