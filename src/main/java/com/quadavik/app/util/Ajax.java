/*
 * Sends a form POST in the background and hands the reply text to a callback on the main thread.
 * with(...) makes an instance, and Url and Parameter store the request in fields. Call starts an
 * AsyncTask whose doInBackground writes the body and reads the reply. Its onPostExecute shows a
 * shared no-connection dialog when the request failed and an Activity is known, then always calls
 * Done. Until Call(Callback) is used, the callback does nothing, so Call() alone just fires the
 * request.
 */
package com.quadavik.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

import com.quadavik.app.R;
import com.quadavik.app.activities.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class Ajax {
    Activity mActivity;
    CustomTextView errorTextview;
    RelativeLayout errorLayout;
    Context mContext;
    String mURL;
    Callback2 mCallback2;
    Callback mCallback;
    HashMap<String, String> mParameter;
    /**
     * When set, this list is sent instead of mParameter, and its keys and values are written
     * without URL encoding.
     */
    ArrayList<HashMap<String, String>> mParameterArrayLists;
    /**
     * Connect and read timeouts in milliseconds, 10 seconds each.
     */
    int mCONN_TIMEOUT = 10000;
    int mSO_TIMEOUT = 10000;
    /**
     * Any exception in a request sets this to false. Each request starts again from true, so a
     * later call on the same instance reports its own outcome.
     */
    boolean mServerConnection = true;

    /**
     * Done receives the reply body, or the exception message with Connected false on failure.
     * Retry fires from the dialog's button.
     */
    public interface Callback {
        void Done(String result, boolean Connected) throws JSONException;

        void Progress(String percent);

        void Retry();
    }

    public interface Callback2 {
        void Done(String result, boolean Connected) throws JSONException;

        void Progress(String percent);
    }

    /**
     * Keeping the Activity lets a failed request show the no-connection dialog.
     */
    public Ajax(Activity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mCallback = new Callback() {
            @Override
            public void Done(String result, boolean Connected) throws JSONException {
            }

            @Override
            public void Progress(String percent) {
            }

            @Override
            public void Retry() {
            }
        };
        mServerConnection = true;
    }

    public Ajax(Activity activity, int test) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
        mCallback = new Callback() {
            @Override
            public void Done(String result, boolean Connected) throws JSONException {
            }

            @Override
            public void Progress(String percent) {
            }

            @Override
            public void Retry() {
            }
        };
        mServerConnection = true;
    }

    /**
     * Leaves mActivity null, so a failed request made this way shows no dialog and only calls Done
     * with false.
     */
    public Ajax(Context context) {
        mContext = context;
        mServerConnection = true;
        mCallback = new Callback() {
            @Override
            public void Done(String result, boolean Connected) throws JSONException {
            }

            @Override
            public void Progress(String percent) {
            }

            @Override
            public void Retry() {
            }
        };
    }


    public static Ajax with(Context context) {
        return new Ajax(context);
    }

    /**
     * Java picks among the with overloads by declared type, so an Activity held in a Context
     * variable gets the dialog-free Context form.
     */
    public static Ajax with(Activity activity) {
        return new Ajax(activity);
    }

    public static Ajax with(Activity activity, int test) {
        return new Ajax(activity, test);
    }

    public Ajax Url(String url) {
        this.mURL = url;
        return this;
    }

    public Ajax Parameter(HashMap<String, String> parameter) {
        this.mParameter = parameter;
        return this;
    }

    public Ajax Parameter(ArrayList<HashMap<String, String>> parameter) {
        this.mParameterArrayLists = parameter;
        return this;
    }

    public Ajax Call() {
        mServerConnection = true;
        new AjaxCall().execute();
        return this;
    }


    /**
     * Replaces the stored callback, so a later Call() on this instance reports to it as well.
     */
    public Ajax Call(Callback callback) {
        this.mCallback = callback;
        mServerConnection = true;
        new AjaxCall().execute();
        return this;
    }

    class AjaxCall extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... Params) {
            StringBuilder sb = new StringBuilder();
            // The body is built off the main thread, right before connecting.
            String postDataString = getPostDataString(mParameter, mParameterArrayLists);
            URL url;

            HttpURLConnection httpURLConnection = null;
            try {
                url = new URL(mURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(mSO_TIMEOUT);
                httpURLConnection.setConnectTimeout(mCONN_TIMEOUT);
                // Always a POST with output enabled, so an empty parameter map still sends an
                // empty body.
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataString);
                writer.flush();
                writer.close();
                os.close();

                BufferedReader buffer;
                int responseCode = httpURLConnection.getResponseCode();
                String responseMessage = httpURLConnection.getResponseMessage();
                // Any status other than 200 raises no exception and reads nothing. For example, a
                // 500 reply reaches Done as an empty string with Connected true.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    buffer = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;

                    // Lines are joined without separators, so line breaks in the reply are
                    // dropped.
                    while ((line = buffer.readLine()) != null) {
                        sb.append(line);
                    }
                    buffer.close();
                }
            } catch (Exception e) {
                mServerConnection = false;
                // getMessage can be null, in which case Done receives a null result.
                return e.getMessage();
            } finally {
                // Runs on every path, including the early return above, so the connection is
                // always released.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!mServerConnection) {
                // The shared builder is non-null only while a dialog is being prepared. It is
                // cleared after show (or after skipping it for a finishing activity) and on retry.
                if (mActivity != null && MainActivity.noConnectionBuilder == null) {
                    // The dialog is built on the Activity for its window, while its strings come
                    // from mContext.
                    MainActivity.noConnectionBuilder = new AlertDialog.Builder(mActivity, R.style.AlertTheme);
                    MainActivity.noConnectionBuilder.setMessage(mContext.getString(R.string.error_no_connection));
                    MainActivity.noConnectionBuilder.setPositiveButton(mContext.getString(R.string.retry), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            MainActivity.noConnectionBuilder = null;
                            // Ajax does not resend by itself; the caller's Retry decides what
                            // happens next.
                            mCallback.Retry();
                        }
                    });
                    if (!mActivity.isFinishing()) {
                        MainActivity.noConnectionBuilder.show();
                    }
                    MainActivity.noConnectionBuilder = null;
                }
            }
            try {
                // Runs after a failure too. A JSONException thrown by the callback is printed, not
                // rethrown.
                mCallback.Done(result, mServerConnection);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(String... download) {
            super.onProgressUpdate(download);
            mCallback.Progress(download[0]);
        }
    }

    /**
     * HashMap iteration order is not fixed, so pairs may appear in any order. The list form writes
     * each map's entries in turn as raw key=value. The map form URL-encodes both sides, so {"q":
     * "a b"} gives q=a+b, and an entry with a null key or value writes no pair.
     */
    private String getPostDataString(HashMap<String, String> params, ArrayList<HashMap<String, String>> parameterArrayLists) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // A non-null list wins even when a map was also set, and the map is then ignored.
        if (parameterArrayLists != null) {
            for (int i = 0; i < parameterArrayLists.size(); i++) {
                HashMap<String, String> listParams = parameterArrayLists.get(i);
                for (Map.Entry<String, String> entry : listParams.entrySet()) {
                    if (first)
                        first = false;
                    else
                        result.append("&");


                    result.append(entry.getKey());
                    result.append("=");
                    result.append(entry.getValue());
                }
            }
        } else if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    try {
                        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        result.append("=");
                        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result.toString();
    }


    /**
     * Both RequestCreator and Builder make a Context-based Ajax, so their requests never show the
     * dialog.
     */
    public static class RequestCreator {
        private final Context mContext;

        public RequestCreator(@NonNull Context context) {
            mContext = context;
        }

        public Ajax build() {
            return new Ajax(mContext);
        }
    }

    public static class Builder {
        private final Context mContext;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        public Ajax build() {
            return new Ajax(mContext);
        }
    }
}
