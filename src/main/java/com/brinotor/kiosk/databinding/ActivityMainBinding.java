/*
 * Binds the main layout's root frame to its reconnect overlay, retry button, two text views and
 * web view, exposing each as a final field. Both inflate overloads inflate unattached, add to the
 * parent only on request, and hand the root to bind. bind looks each child up by id in a fixed
 * order and builds the binding only when all five are found; otherwise it throws naming the first
 * missing id.
 */
package com.brinotor.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brinotor.kiosk.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout reconnectOverlay;

  @NonNull
  public final Button reconnectRetryNow;

  @NonNull
  public final TextView reconnectSubtext;

  @NonNull
  public final TextView reconnectTitle;

  @NonNull
  public final WebView web;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout reconnectOverlay, @NonNull Button reconnectRetryNow,
      @NonNull TextView reconnectSubtext, @NonNull TextView reconnectTitle, @NonNull WebView web) {
    this.rootView = rootView;
    this.reconnectOverlay = reconnectOverlay;
    this.reconnectRetryNow = reconnectRetryNow;
    this.reconnectSubtext = reconnectSubtext;
    this.reconnectTitle = reconnectTitle;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the layout is inflated standalone and never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout's own root rather than the
    // parent, which bind needs; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    // A break skips the return below and falls through to the throw.
    missingId: {
      id = R.id.reconnect_overlay;
      LinearLayout reconnectOverlay = ViewBindings.findChildViewById(rootView, id);
      if (reconnectOverlay == null) {
        break missingId;
      }

      id = R.id.reconnect_retry_now;
      Button reconnectRetryNow = ViewBindings.findChildViewById(rootView, id);
      if (reconnectRetryNow == null) {
        break missingId;
      }

      id = R.id.reconnect_subtext;
      TextView reconnectSubtext = ViewBindings.findChildViewById(rootView, id);
      if (reconnectSubtext == null) {
        break missingId;
      }

      id = R.id.reconnect_title;
      TextView reconnectTitle = ViewBindings.findChildViewById(rootView, id);
      if (reconnectTitle == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new ActivityMainBinding((FrameLayout) rootView, reconnectOverlay, reconnectRetryNow,
          reconnectSubtext, reconnectTitle, web);
    }
    // id still holds the last id tried, e.g. if reconnect_title is absent, it names that view, and
    // the three earlier lookups succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
