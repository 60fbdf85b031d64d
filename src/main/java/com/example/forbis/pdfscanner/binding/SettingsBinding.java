/*
 * Holds typed references to views in the activity_settings layout: a banner ad container and five
 * rows for cookies settings, privacy, remove ads, support and terms. The root and all six children
 * must be LinearLayouts. inflate always inflates detached, optionally adds the root to the parent,
 * and then calls bind. bind resolves the six IDs in order and throws a NullPointerException naming
 * the first one not found, so a layout missing any row cannot be bound.
 */
package com.example.forbis.pdfscanner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.document.pdfscanner.R;

public final class SettingsBinding {
  /**
   * Root view, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bannerAdContainer;

  @NonNull
  public final LinearLayout cookiesSettings;

  @NonNull
  public final LinearLayout privacy;

  @NonNull
  public final LinearLayout removeAds;

  @NonNull
  public final LinearLayout support;

  @NonNull
  public final LinearLayout terms;

  private SettingsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bannerAdContainer,
      @NonNull LinearLayout cookiesSettings, @NonNull LinearLayout privacy,
      @NonNull LinearLayout removeAds, @NonNull LinearLayout support, @NonNull LinearLayout terms) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.cookiesSettings = cookiesSettings;
    this.privacy = privacy;
    this.removeAds = removeAds;
    this.support = support;
    this.terms = terms;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the root element's layout_* attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach false; parent must be non-null when attachToParent is true, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the missing view.
    int id;
    missingId: {
      // Each row is read as a LinearLayout; a view of another class throws ClassCastException at
      // assignment.
      id = R.id.banner_ad_container;
      LinearLayout bannerAdContainer = rootView.findViewById(id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.cookies_settings;
      LinearLayout cookiesSettings = rootView.findViewById(id);
      if (cookiesSettings == null) {
        break missingId;
      }

      id = R.id.privacy;
      LinearLayout privacy = rootView.findViewById(id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.remove_ads;
      LinearLayout removeAds = rootView.findViewById(id);
      if (removeAds == null) {
        break missingId;
      }

      id = R.id.support;
      LinearLayout support = rootView.findViewById(id);
      if (support == null) {
        break missingId;
      }

      id = R.id.terms;
      LinearLayout terms = rootView.findViewById(id);
      if (terms == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new SettingsBinding((LinearLayout) rootView, bannerAdContainer, cookiesSettings,
          privacy, removeAds, support, terms);
    }
    // Builds the message from the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
