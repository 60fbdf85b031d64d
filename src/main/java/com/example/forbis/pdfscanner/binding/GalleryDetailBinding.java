/*
 * Holds typed references to views in the activity_gallery_detail layout: a banner ad container,
 * camera and pdf floating action buttons, and a RecyclerView. inflate always inflates detached,
 * optionally adds the root to the parent, and then calls bind. bind resolves four IDs in order and
 * throws a NullPointerException naming the first one not found; otherwise it wraps them with the
 * root cast to ConstraintLayout.
 */
package com.example.forbis.pdfscanner.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.document.pdfscanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class GalleryDetailBinding {
  /**
   * Root view, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bannerAdContainer;

  @NonNull
  public final FloatingActionButton cameraButton;

  @NonNull
  public final FloatingActionButton pdfButton;

  @NonNull
  public final RecyclerView recyclerView;

  private GalleryDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bannerAdContainer, @NonNull FloatingActionButton cameraButton,
      @NonNull FloatingActionButton pdfButton, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.cameraButton = cameraButton;
    this.pdfButton = pdfButton;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater ignores the root element's layout_* attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the binding controls attachment; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_gallery_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryDetailBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the missing view.
    int id;
    missingId: {
      id = R.id.banner_ad_container;
      LinearLayout bannerAdContainer = rootView.findViewById(id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.button_camera;
      // Both buttons are FloatingActionButton; a view of another class throws ClassCastException
      // at assignment.
      FloatingActionButton cameraButton = rootView.findViewById(id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.button_pdf;
      FloatingActionButton pdfButton = rootView.findViewById(id);
      if (pdfButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new GalleryDetailBinding((ConstraintLayout) rootView, bannerAdContainer, cameraButton,
          pdfButton, recyclerView);
    }
    // Builds the message from the full resource name of the missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
