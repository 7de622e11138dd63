/*
 * Holds typed references to the item_kiosk_employee layout: a MaterialCardView root with a name
 * text, a meta text and an action button. inflate creates the views, and bind checks that all
 * three children exist before wrapping them. Code holding an instance can therefore use each field
 * without null checks.
 */
package com.pelravel.dinankit.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pelravel.dinankit.kiosk.R;

public final class ItemKioskEmployeeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton buttonAction;

  @NonNull
  public final TextView textMeta;

  @NonNull
  public final TextView textName;

  private ItemKioskEmployeeBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton buttonAction, @NonNull TextView textMeta, @NonNull TextView textName) {
    this.rootView = rootView;
    this.buttonAction = buttonAction;
    this.textMeta = textMeta;
    this.textName = textName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskEmployeeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskEmployeeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, when given, only shapes the card's LayoutParams here. Attaching is left to the
    // attachToParent branch, so the card itself, not the parent, is what reaches bind.
    View root = inflater.inflate(R.layout.item_kiosk_employee, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskEmployeeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonAction;
      MaterialButton buttonAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonAction == null) {
        break missingId;
      }

      id = R.id.textMeta;
      TextView textMeta = ViewBindings.findChildViewById(rootView, id);
      if (textMeta == null) {
        break missingId;
      }

      id = R.id.textName;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      return new ItemKioskEmployeeBinding((MaterialCardView) rootView, buttonAction, textMeta,
          textName);
    }
    // id still holds the last of the three ids that was looked up, which is the one that came back
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
