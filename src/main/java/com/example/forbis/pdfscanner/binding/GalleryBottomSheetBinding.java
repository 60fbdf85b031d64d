/*
 * Holds typed references to views in the dialog_gallery_bottom_sheet layout: an action button, a
 * title, a type group with jpg and pdf choices, and a quality group with low, medium, high and max
 * levels. Each quality level pairs a radio button with its own separate label TextView. inflate
 * always inflates detached, optionally adds the root to the parent, and then calls bind. bind
 * looks up fourteen IDs in a fixed order and throws a NullPointerException naming the first one
 * not found. Only a fully resolved tree produces an instance.
 */
package com.example.forbis.pdfscanner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.document.pdfscanner.R;

public final class GalleryBottomSheetBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton actionButton;

  /**
   * Each quality radio button comes from radio_button_<level>, and its label from
   * radio_button_<level>_text.
   */
  @NonNull
  public final RadioButton highRadioButton;

  @NonNull
  public final TextView highLabel;

  @NonNull
  public final RadioButton jpgRadioButton;

  @NonNull
  public final RadioButton lowRadioButton;

  @NonNull
  public final TextView lowLabel;

  @NonNull
  public final RadioButton maxRadioButton;

  @NonNull
  public final TextView maxLabel;

  @NonNull
  public final RadioButton mediumRadioButton;

  @NonNull
  public final TextView mediumLabel;

  /**
   * The RadioGroups found by radio_group_quality and radio_group_type.
   */
  @NonNull
  public final RadioGroup qualityGroup;

  @NonNull
  public final RadioGroup typeGroup;

  @NonNull
  public final TextView titleText;

  /**
   * Private; only bind creates instances, after every lookup has succeeded.
   */
  private GalleryBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton actionButton, @NonNull RadioButton highRadioButton,
      @NonNull TextView highLabel, @NonNull RadioButton jpgRadioButton,
      @NonNull RadioButton lowRadioButton, @NonNull TextView lowLabel,
      @NonNull RadioButton maxRadioButton, @NonNull TextView maxLabel,
      @NonNull RadioButton mediumRadioButton, @NonNull TextView mediumLabel,
      @NonNull AppCompatRadioButton pdfRadioButton, @NonNull RadioGroup qualityGroup,
      @NonNull RadioGroup typeGroup, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.highRadioButton = highRadioButton;
    this.highLabel = highLabel;
    this.jpgRadioButton = jpgRadioButton;
    this.lowRadioButton = lowRadioButton;
    this.lowLabel = lowLabel;
    this.maxRadioButton = maxRadioButton;
    this.maxLabel = maxLabel;
    this.mediumRadioButton = mediumRadioButton;
    this.mediumLabel = mediumLabel;
    this.qualityGroup = qualityGroup;
    this.typeGroup = typeGroup;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Only this three-argument inflate exists here; parent must be non-null when attachToParent is
   * true, since addView is called on it.
   */
  @NonNull
  public static GalleryBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_gallery_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryBottomSheetBinding bind(@NonNull View rootView) {
    // id keeps the ID of the lookup in progress, so after a break it names the view that was not
    // found.
    int id;
    missingId: {
      // The order of lookups decides which ID is reported: if both radio_button_low and title are
      // missing, the error names radio_button_low.
      id = R.id.button;
      AppCompatButton actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.radio_button_high;
      // findViewById casts to the declared type at this assignment, so a view of the wrong class
      // throws ClassCastException instead of reaching the null check.
      RadioButton highRadioButton = rootView.findViewById(id);
      if (highRadioButton == null) {
        break missingId;
      }

      id = R.id.radio_button_high_text;
      TextView highLabel = rootView.findViewById(id);
      if (highLabel == null) {
        break missingId;
      }

      id = R.id.radio_button_jpg;
      RadioButton jpgRadioButton = rootView.findViewById(id);
      if (jpgRadioButton == null) {
        break missingId;
      }

      id = R.id.radio_button_low;
      RadioButton lowRadioButton = rootView.findViewById(id);
      if (lowRadioButton == null) {
        break missingId;
      }

      id = R.id.radio_button_low_text;
      TextView lowLabel = rootView.findViewById(id);
      if (lowLabel == null) {
        break missingId;
      }

      id = R.id.radio_button_max;
      RadioButton maxRadioButton = rootView.findViewById(id);
      if (maxRadioButton == null) {
        break missingId;
      }

      id = R.id.radio_button_max_text;
      TextView maxLabel = rootView.findViewById(id);
      if (maxLabel == null) {
        break missingId;
      }

      id = R.id.radio_button_medium;
      RadioButton mediumRadioButton = rootView.findViewById(id);
      if (mediumRadioButton == null) {
        break missingId;
      }

      id = R.id.radio_button_medium_text;
      TextView mediumLabel = rootView.findViewById(id);
      if (mediumLabel == null) {
        break missingId;
      }

      // Looked up as AppCompatRadioButton, unlike the other radio buttons, so this view must be
      // that class or a subclass of it.
      id = R.id.radio_button_pdf;
      AppCompatRadioButton pdfRadioButton = rootView.findViewById(id);
      if (pdfRadioButton == null) {
        break missingId;
      }

      id = R.id.radio_group_quality;
      RadioGroup qualityGroup = rootView.findViewById(id);
      if (qualityGroup == null) {
        break missingId;
      }

      id = R.id.radio_group_type;
      RadioGroup typeGroup = rootView.findViewById(id);
      if (typeGroup == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new GalleryBottomSheetBinding((LinearLayout) rootView, actionButton, highRadioButton,
          highLabel, jpgRadioButton, lowRadioButton, lowLabel, maxRadioButton, maxLabel,
          mediumRadioButton, mediumLabel, pdfRadioButton, qualityGroup, typeGroup, titleText);
    }
    // Builds the message from the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
