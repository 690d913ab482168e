/*
 * Posts a check-in for one order to Constants.CHEKIN_URL from a background AsyncTask and retries
 * until the server confirms it. The order id is put in a JSON object, Base64-encoded and sent as
 * the EncodedData field of an outer JSON body. Each attempt's result is written to the response
 * field, the task's checkInStatus and the static Constants.IS_CHECKIN_SUCCESS, which keeps the
 * last result after the task ends.
 */
package com.cyvoria.kfc.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cyvoria.kfc.util.Constants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WebService {
    Context context;
    private boolean response = false;

    public WebService(Context context) {
        this.context = context;

    }

    private class CheckInAsyncTask extends AsyncTask<String, Void, Void> {

        boolean checkInStatus = false;
        /**
         * Counts attempts; with the increment at the top and the test count <= 3, attempts run for
         * count 1 to 4, so at most four requests are sent.
         */
        int count = 0;

        @Override
        protected Void doInBackground(String... params) {
            try {
                // retry the check-in until it succeeds or the attempts run out
                do {
                    count++;
                    URL url = new URL(Constants.CHEKIN_URL);
                    HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setDoOutput(true);
                    JSONObject jsonObject = new JSONObject();
                    // Only params[1] is read, so the task needs at least two strings with the
                    // order id second.
                    jsonObject.put("orderId", params[1]);
                    String Base64Str = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("EncodedData", Base64Str);
                    Log.i("JSON", jsonParam.toString());
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                    wr.writeBytes(jsonParam.toString());
                    wr.flush();
                    wr.close();
                    String out = "";
                    // Any status other than 200 leaves out empty, so that attempt counts as
                    // failed.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String line;
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            out += line;
                        }
                    }

                    // Success needs the body to be exactly the quoted string "true" (case
                    // ignored); a bare true without quotes is a failure.
                    if (out.equalsIgnoreCase("\"true\"")) {
                        response = true;
                    } else {
                        response = false;
                    }

                    checkInStatus = response;
                    Constants.IS_CHECKIN_SUCCESS = response;
                    urlConnection.disconnect();
                }
                while (!checkInStatus && count <= 3);

            } catch (Exception exception) {
                // An exception on any attempt ends the retries at once, leaving the flags at their
                // last values.
                exception.printStackTrace();
            }
            return null;
        }
    }
}
