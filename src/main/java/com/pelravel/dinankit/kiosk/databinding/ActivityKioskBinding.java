/*
 * Holds typed references to the views of the activity_kiosk layout, whose DrawerLayout root holds
 * a toolbar, a NavigationView, home and pending panels, a RecyclerView, status texts and a camera
 * check-in button. inflate inflates the layout and passes its root to bind. bind resolves each
 * child by id in a fixed order and either returns a fully populated instance or throws, so a
 * caller never gets a partial binding. The drawerLayout field and getRoot return the same object.
 */
package com.pelravel.dinankit.kiosk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.pelravel.dinankit.kiosk.R;

public final class ActivityKioskBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final MaterialButton buttonOpenCameraCheckIn;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RecyclerView listPending;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final LinearLayout panelHome;

  @NonNull
  public final LinearLayout panelPending;

  @NonNull
  public final TextView textHomeRosterCount;

  @NonNull
  public final TextView textHomeStatus;

  @NonNull
  public final TextView textKioskTitle;

  @NonNull
  public final TextView textPendingEmpty;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so only bind creates instances, after every required view has been found.
   */
  private ActivityKioskBinding(@NonNull DrawerLayout rootView,
      @NonNull MaterialButton buttonOpenCameraCheckIn, @NonNull DrawerLayout drawerLayout,
      @NonNull RecyclerView listPending, @NonNull NavigationView navigationView,
      @NonNull LinearLayout panelHome, @NonNull LinearLayout panelPending,
      @NonNull TextView textHomeRosterCount, @NonNull TextView textHomeStatus,
      @NonNull TextView textKioskTitle, @NonNull TextView textPendingEmpty,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonOpenCameraCheckIn = buttonOpenCameraCheckIn;
    this.drawerLayout = drawerLayout;
    this.listPending = listPending;
    this.navigationView = navigationView;
    this.panelHome = panelHome;
    this.panelPending = panelPending;
    this.textHomeRosterCount = textHomeRosterCount;
    this.textHomeStatus = textHomeStatus;
    this.textKioskTitle = textKioskTitle;
    this.textPendingEmpty = textPendingEmpty;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no LayoutParams from its XML layout_ attributes and
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the new DrawerLayout rather than parent, which
    // bind then searches. Parent, if given, only supplies LayoutParams. Attaching happens in the
    // branch below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKioskBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it holding the id that came back null. For
    // example, if navigationView is missing, the break happens after id = R.id.navigationView, and
    // later children are never checked.
    missingId: {
      id = R.id.buttonOpenCameraCheckIn;
      MaterialButton buttonOpenCameraCheckIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenCameraCheckIn == null) {
        break missingId;
      }

      // The drawer is the root itself, not a child, so it needs no lookup or null check. The cast
      // throws ClassCastException if the layout root is some other type.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.listPending;
      RecyclerView listPending = ViewBindings.findChildViewById(rootView, id);
      if (listPending == null) {
        break missingId;
      }

      id = R.id.navigationView;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.panelHome;
      LinearLayout panelHome = ViewBindings.findChildViewById(rootView, id);
      if (panelHome == null) {
        break missingId;
      }

      id = R.id.panelPending;
      LinearLayout panelPending = ViewBindings.findChildViewById(rootView, id);
      if (panelPending == null) {
        break missingId;
      }

      id = R.id.textHomeRosterCount;
      TextView textHomeRosterCount = ViewBindings.findChildViewById(rootView, id);
      if (textHomeRosterCount == null) {
        break missingId;
      }

      id = R.id.textHomeStatus;
      TextView textHomeStatus = ViewBindings.findChildViewById(rootView, id);
      if (textHomeStatus == null) {
        break missingId;
      }

      id = R.id.textKioskTitle;
      TextView textKioskTitle = ViewBindings.findChildViewById(rootView, id);
      if (textKioskTitle == null) {
        break missingId;
      }

      id = R.id.textPendingEmpty;
      TextView textPendingEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textPendingEmpty == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityKioskBinding((DrawerLayout) rootView, buttonOpenCameraCheckIn,
          drawerLayout, listPending, navigationView, panelHome, panelPending, textHomeRosterCount,
          textHomeStatus, textKioskTitle, textPendingEmpty, toolbar);
    }
    // Reached only through a break. getResourceName turns the failing id into its
    // package:type/name form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
