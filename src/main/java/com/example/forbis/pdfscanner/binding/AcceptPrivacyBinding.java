/*
 * Holds typed references to views in the activity_accept_privacy layout. inflate always builds the
 * view tree detached, adds it to the parent only when asked, then hands the root to bind. bind
 * looks up each required ID under the root in a fixed order; the first missing one breaks out of
 * the labeled block and throws a NullPointerException naming that resource. Seven IDs must exist,
 * though only four views are kept as fields besides the root.
 */
package com.example.forbis.pdfscanner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.document.pdfscanner.R;

public final class AcceptPrivacyBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView backgroundImage;

  @NonNull
  public final AppCompatButton nextButton;

  @NonNull
  public final TextView privacyText;

  @NonNull
  public final TextView secondPrivacyText;

  private AcceptPrivacyBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView backgroundImage, @NonNull AppCompatButton nextButton,
      @NonNull TextView privacyText, @NonNull TextView secondPrivacyText) {
    this.rootView = rootView;
    this.backgroundImage = backgroundImage;
    this.nextButton = nextButton;
    this.privacyText = privacyText;
    this.secondPrivacyText = secondPrivacyText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcceptPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater ignores the root element's layout_* attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcceptPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach false and added by hand, so parent must be
    // non-null when attachToParent is true or addView throws.
    View root = inflater.inflate(R.layout.activity_accept_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcceptPrivacyBinding bind(@NonNull View rootView) {
    // id always holds the last ID tried, so after a break it identifies the missing view.
    int id;
    missingId: {
      // app_name, content and welcome_to are checked but not stored; if any is absent, binding
      // still fails.
      id = R.id.app_name;
      AppCompatImageView appName = rootView.findViewById(id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.bg_image;
      AppCompatImageView backgroundImage = rootView.findViewById(id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.button_next;
      AppCompatButton nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.privacy_text;
      TextView privacyText = rootView.findViewById(id);
      if (privacyText == null) {
        break missingId;
      }

      id = R.id.privacy_text_2;
      TextView secondPrivacyText = rootView.findViewById(id);
      if (secondPrivacyText == null) {
        break missingId;
      }

      id = R.id.welcome_to;
      TextView welcomeTo = rootView.findViewById(id);
      if (welcomeTo == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new AcceptPrivacyBinding((ConstraintLayout) rootView, backgroundImage, nextButton,
          privacyText, secondPrivacyText);
    }
    // The resource name gives the full package:type/entry form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
