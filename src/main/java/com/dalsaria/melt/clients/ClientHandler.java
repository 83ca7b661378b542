/*
 * Runs an API request with retries and turns its Retrofit result into calls to the overridable
 * onSuccess and onFailure. run posts the request runnable on a Handler. The Callback from
 * getCallback parses a success body as JSON, and sends errors and unparseable bodies to
 * handleFailure. handleFailure re-posts that same runnable, so run must come first. After the last
 * retry it reads a code from the error body and lets onFailure decide whether an alert shows.
 */
package com.dalsaria.melt.clients;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.objects.AnJSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientHandler {
    public enum HandlerType {
        SHOW_ERROR, SUPPRESS_ERROR
    }

    /**
     * Retries after the first attempt. Failures at mRetryCount 0 and 1 re-post, and the third
     * failure is reported, so there are at most three attempts.
     */
    private static final int RETRY_TIMES = 2;
    private static final int RETRY_WAIT = 1000;

    private Context mContext;

    /**
     * Public and set from outside. When it is a finishing Activity, both callbacks do nothing. It
     * is also passed to Client.removeApi.
     */
    public Context requestContext;

    private boolean mIsCancelled = false;
    private Runnable mRunnable;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * requests and retries are posted there.
     */
    private Handler mHandler = new Handler();
    private int mRetryCount = 0;


    public ClientHandler() {
        mContext = null;
    }

    public ClientHandler(Context applicationContext) {
        // Context used to show the error alert
        mContext = applicationContext;
    }

    public void run(Runnable runnable) {
        mRunnable = runnable;
        mHandler.post(mRunnable);
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public void onSuccess(AnJSONObject response) {}

    public HandlerType onFailure(int errorCode) {
        return HandlerType.SUPPRESS_ERROR;
    }

    public Callback<Response> getCallback() {
        // Inside the anonymous Callback, this would mean the callback, so the outer handler is
        // captured for removeApi and onSuccess.
        final ClientHandler handler = this;
        return new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                if (!mIsCancelled &&
                    (requestContext == null ||
                     !(requestContext instanceof Activity) ||
                     !((Activity) requestContext).isFinishing()))
                {
                    JSONObject json = null;
                    try {
                        // A body that is not a JSON object counts as a failure and takes the retry
                        // path with an empty body, which ends as errorCode -1.
                        json = new JSONObject(getResponseBody(response));
                    }
                    catch (JSONException e) {
                        handleFailure("");
                        return;
                    }
                    Client.removeApi(requestContext, handler);
                    handler.onSuccess(new AnJSONObject(json));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!mIsCancelled &&
                    (requestContext == null ||
                     !(requestContext instanceof Activity) ||
                     !((Activity) requestContext).isFinishing()))
                {
                    handleFailure(getResponseBody(retrofitError.getResponse()));
                }
            }
        };
    }

    private void handleFailure(String response) {
        if (mRetryCount < RETRY_TIMES) {
            mRetryCount++;
            mHandler.postDelayed(mRunnable, RETRY_WAIT);
        }
        else {
            Client.removeApi(requestContext, this);
            // Stays -1 when the body is empty, is not JSON or lacks an integer code; a body of
            // {"code":404} gives 404.
            int errorCode = -1;
            try {
                JSONObject errorResponse = new JSONObject(response);
                if (errorResponse != null) {
                    errorCode = errorResponse.getInt("code");
                }
            }
            catch (JSONException e) {
                // Do nothing.
            }
            // The default label falls into SUPPRESS_ERROR, so only SHOW_ERROR with a context set
            // shows the alert.
            switch (onFailure(errorCode)) {
                default:
                case SUPPRESS_ERROR:
                    break;
                case SHOW_ERROR:
                    if (mContext != null) {
                        new SimpleAlert(mContext, R.string.alert_api);
                    }
                    break;
            }
        }
    }

    /**
     * Lines are joined with no separator. A null response or body gives an empty string, and an
     * IOException keeps what was read before it.
     */
    private String getResponseBody(Response response) {
        StringBuilder outSb = new StringBuilder();
        if (response != null && response.getBody() != null) {
            String output;

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                while ((output = reader.readLine()) != null) {
                    outSb.append(output);
                }
            }
            catch (IOException e) {
            }
        }
        return outSb.toString();
    }
}
