/*
 * Holds shared static settings (server base URL, socket address, storage folder names, a device
 * id) and small helpers used across screens. These helpers are Glide placeholder options, a long
 * snackbar with white text, a JSON success check, and an in-memory map from video id to download
 * id. The download map lives only as long as the process.
 */
package com.telvidor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.tamil.statusvideo.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusUtils {
    public static String baseUrl = "http://statusapp.example/app/tamilvideostatus/";
    public static String socketUrl = "http://status-server.example:3002";
    public static String videoFolder = "/Tamil Status Videos/";
    /**
     * statusFolder is built from videoFolder when the class loads, so it is videoFolder with a
     * subfolder name appended.
     */
    public static String statusFolder = videoFolder + "WhatsappStatus";
    public static String appDataFolder = "TamilappData";
    public static String deviceId = "";
    private static HashMap<String, Integer> downloadIdCache = new HashMap<>();


    public static RequestOptions createImageOptions() {
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.placeholder);
        return options;
    }

    /**
     * The context must be an Activity, because it is cast to one to find the content view that
     * anchors the snackbar.
     */
    public static void showSnackbar(Context context, String message) {
        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @SuppressLint("CheckResult")
    public static void cacheDownloadId(String videoId, int downloadId) {
        downloadIdCache.put(videoId, downloadId);
    }

    /**
     * Returns true only when the response parses as a JSON object whose Result field reads as
     * true. Malformed JSON or a missing Result is logged and gives false.
     */
    public static boolean isSuccessResponse(String response) {
        boolean status = false;
        try {
            JSONObject object = new JSONObject(response);
            status = object.getBoolean("Result");
            if (status) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Returns -1 when no download id was ever cached for this video id.
     */
    public static int getCachedDownloadId(String id) {
        return downloadIdCache.size() > 0 && downloadIdCache.containsKey(id) ? downloadIdCache.get(id) : -1;
    }
}
