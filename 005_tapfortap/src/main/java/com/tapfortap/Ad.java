package com.tapfortap;

import android.graphics.Bitmap;

import java.util.Map;

class Ad {
    public String type = null;
    public String target = null;
    public String impressionId = null;
    public String imageUrl = null;
    public String url = null;
    public boolean internal = false;

    public Bitmap bitmap = null;
    public float widthRatio = 0;
    public String json = null; // used for pitch pages and app wall

    Ad(Map<String, String> params) {
        type = params.get("type");
        target = params.get("target");
        impressionId = params.get("impression_id");
        imageUrl = params.get("image_url");
        url = params.get("url");

        String tempInternal = params.get("internal");
        // Only the exact string "true" sets internal; a missing or other value leaves it false.
        internal = tempInternal != null && tempInternal.equals("true");

        String widthString = params.get("width");
        // A missing width means half the view: 0.5 of a 320-pixel view gives 160 pixels from
        // getWidth.
        widthRatio = (widthString == null) ? (float) 0.5 : Float.parseFloat(widthString);
        json = params.get("json");
    }

    public boolean hasTapPath() {
        return impressionId != null && impressionId.length() > 0;
    }

    public String getTapPath() {
        return "tap/" + impressionId;
    }

    public int getWidth(int adViewWidth) {
        return (int) (widthRatio * adViewWidth);
    }
}
