/*
 * Holds typed references to the views of the activity_login layout: login id and password inputs,
 * sign-in and update-check buttons, a progress bar, and error and version texts inside a
 * ScrollView root. inflate turns the layout into views and passes the root to bind. bind looks up
 * each required child by id and throws before constructing anything if one is missing. An instance
 * exposes the views as final public fields, and getRoot returns the ScrollView.
 */
package com.pelravel.dinankit.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.pelravel.dinankit.kiosk.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonCheckUpdate;

  @NonNull
  public final MaterialButton buttonSignIn;

  @NonNull
  public final TextInputEditText inputLoginId;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textVersion;

  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonCheckUpdate, @NonNull MaterialButton buttonSignIn,
      @NonNull TextInputEditText inputLoginId, @NonNull TextInputEditText inputPassword,
      @NonNull ProgressBar progress, @NonNull TextView textError, @NonNull TextView textVersion) {
    this.rootView = rootView;
    this.buttonCheckUpdate = buttonCheckUpdate;
    this.buttonSignIn = buttonSignIn;
    this.inputLoginId = inputLoginId;
    this.inputPassword = inputPassword;
    this.progress = progress;
    this.textError = textError;
    this.textVersion = textVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach request, so the returned ScrollView is detached and the
    // caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Added only after inflation, because inflating with attach true would return parent and bind
    // must search the new root. Parent must be non-null here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The checks run in field order and stop at the first miss, so only one missing view is
      // reported even if several are absent.
      id = R.id.buttonCheckUpdate;
      MaterialButton buttonCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (buttonCheckUpdate == null) {
        break missingId;
      }

      id = R.id.buttonSignIn;
      MaterialButton buttonSignIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonSignIn == null) {
        break missingId;
      }

      id = R.id.inputLoginId;
      TextInputEditText inputLoginId = ViewBindings.findChildViewById(rootView, id);
      if (inputLoginId == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.textError;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = R.id.textVersion;
      TextView textVersion = ViewBindings.findChildViewById(rootView, id);
      if (textVersion == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView. Any other root type raises
      // ClassCastException here instead of the NullPointerException below.
      return new ActivityLoginBinding((ScrollView) rootView, buttonCheckUpdate, buttonSignIn,
          inputLoginId, inputPassword, progress, textError, textVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
