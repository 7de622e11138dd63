/*
 * Holds typed references to the views of the activity_face_capture layout: a camera PreviewView,
 * capture and cancel buttons, a bottom LinearLayout panel and a hint TextView, all under a
 * ConstraintLayout root. Callers get an instance either from inflate, which inflates the layout
 * and passes its root to bind, or by calling bind on a view that is already inflated. bind looks
 * up every child by id and throws before any instance exists if one is absent.
 */
package com.pelravel.dinankit.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pelravel.dinankit.kiosk.R;

public final class ActivityFaceCaptureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonCancel;

  @NonNull
  public final MaterialButton buttonCapture;

  @NonNull
  public final LinearLayout panelBottom;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView textCaptureHint;

  /**
   * Private, so bind is the only way to build an instance and every public field refers to a view
   * that was actually found.
   */
  private ActivityFaceCaptureBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonCancel, @NonNull MaterialButton buttonCapture,
      @NonNull LinearLayout panelBottom, @NonNull PreviewView previewView,
      @NonNull TextView textCaptureHint) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonCapture = buttonCapture;
    this.panelBottom = panelBottom;
    this.previewView = previewView;
    this.textCaptureHint = textCaptureHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root instead of parent, and bind
    // needs that root. Parent still supplies layout parameters. The root is added by hand below
    // only when attachToParent is true, and in that case parent must not be null.
    View root = inflater.inflate(R.layout.activity_face_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceCaptureBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this labeled block leaves id
    // naming the first view not found. For example, if previewView is absent, id is
    // R.id.previewView and the message below gives that resource name.
    missingId: {
      id = R.id.buttonCancel;
      MaterialButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonCapture;
      MaterialButton buttonCapture = ViewBindings.findChildViewById(rootView, id);
      if (buttonCapture == null) {
        break missingId;
      }

      id = R.id.panelBottom;
      LinearLayout panelBottom = ViewBindings.findChildViewById(rootView, id);
      if (panelBottom == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.textCaptureHint;
      TextView textCaptureHint = ViewBindings.findChildViewById(rootView, id);
      if (textCaptureHint == null) {
        break missingId;
      }

      return new ActivityFaceCaptureBinding((ConstraintLayout) rootView, buttonCancel,
          buttonCapture, panelBottom, previewView, textCaptureHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
