/*
 * Holds typed references to views in one gallery_item card: a more button, date, image, page count
 * and title. inflate always inflates detached, optionally adds the card to the parent, and then
 * calls bind. bind resolves five IDs under the given root in a fixed order and throws a
 * NullPointerException naming the first one not found. Lookups search only this root, so an ID
 * such as title shared with other layouts refers to this card's own view.
 */
package com.example.forbis.pdfscanner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.document.pdfscanner.R;

public final class GalleryItemBinding {
  /**
   * The card root, returned by getRoot.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AppCompatImageView moreButton;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final AppCompatImageView imageView;

  @NonNull
  public final TextView pagesCountText;

  @NonNull
  public final TextView titleText;

  private GalleryItemBinding(@NonNull CardView rootView, @NonNull AppCompatImageView moreButton,
      @NonNull TextView dateText, @NonNull AppCompatImageView imageView,
      @NonNull TextView pagesCountText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.moreButton = moreButton;
    this.dateText = dateText;
    this.imageView = imageView;
    this.pagesCountText = pagesCountText;
    this.titleText = titleText;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Only a three-argument inflate exists here; parent must be non-null when attachToParent is
   * true.
   */
  @NonNull
  public static GalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; attachment happens only through addView below.
    View root = inflater.inflate(R.layout.gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryItemBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the missing view.
    int id;
    missingId: {
      id = R.id.button_more;
      // The more button and the image are both AppCompatImageView; a view of another class throws
      // ClassCastException here.
      AppCompatImageView moreButton = rootView.findViewById(id);
      if (moreButton == null) {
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

      id = R.id.pages_count;
      TextView pagesCountText = rootView.findViewById(id);
      if (pagesCountText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a CardView.
      return new GalleryItemBinding((CardView) rootView, moreButton, dateText, imageView,
          pagesCountText, titleText);
    }
    // Builds the message from the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
