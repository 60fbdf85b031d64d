/*
 * Holds typed references to views in one item_gallery_item card: a checkbox, date, image and name.
 * inflate always inflates detached, optionally adds the card to the parent, and then calls bind.
 * bind resolves four IDs in a fixed order and throws a NullPointerException naming the first one
 * not found; otherwise it returns the views with the root cast to CardView.
 */
package com.example.forbis.pdfscanner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.document.pdfscanner.R;

public final class ItemGalleryItemBinding {
  /**
   * The card root, returned by getRoot.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final TextView nameText;

  /**
   * The checkBox parameter is stored in the field named checkbox.
   */
  private ItemGalleryItemBinding(@NonNull CardView rootView, @NonNull CheckBox checkBox,
      @NonNull TextView dateText, @NonNull AppCompatImageView imageView,
      @NonNull TextView nameText) {
    this.rootView = rootView;
    this.checkbox = checkBox;
    this.dateText = dateText;
    this.imageView = imageView;
    this.nameText = nameText;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; parent must be non-null when attachToParent is true,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.item_gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGalleryItemBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the missing view.
    int id;
    missingId: {
      id = R.id.checkbox;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.date;
      TextView dateText = rootView.findViewById(id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.image;
      AppCompatImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.name;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a CardView.
      return new ItemGalleryItemBinding((CardView) rootView, checkBox, dateText, imageView,
          nameText);
    }
    // Builds the message from the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
