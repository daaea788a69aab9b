/*
 * Stand-in for the image loader's entry point under the name the screen calls. Each call hands on
 * to the real Glide: q starts a bitmap request, j sets its source, P its placeholder, Q its
 * priority, e0 loads it into the target.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import x0.b_2;

public class c_2 {
    private RequestBuilder<Bitmap> request;

    private c_2(RequestBuilder<Bitmap> request) {
        this.request = request;
    }

    public static c_2 q(Activity activity) {
        return new c_2(Glide.with(activity).asBitmap());
    }

    public c_2 j(String url) {
        request = request.load(url);
        return this;
    }

    public c_2 P(Drawable placeholder) {
        request = request.placeholder(placeholder);
        return this;
    }

    public c_2 Q(f_2 priority) {
        request = request.priority(Priority.valueOf(priority.name()));
        return this;
    }

    public b_2 e0(b_2 target) {
        return request.into(target);
    }
}
