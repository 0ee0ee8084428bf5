/*
 * Gives typed access to the views of the error background layout. inflate builds the view tree,
 * then bind looks up each child by id once, so callers use the fields instead of repeated
 * findViewById calls.
 */
package uk.co.quarator.authtoolkitnativeauthui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import uk.co.quarator.authtoolkitnativeauthui.R;

/**
 * Written by hand in the form view binding generates, for layout/authtoolkit_error_ui_background.
 */
public final class AuthtoolkitErrorUiBackgroundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View triangle;

  @NonNull
  public final TextView errorMessageHeader;

  @NonNull
  public final ImageView warningIconHeader;

  @NonNull
  public final ImageView warningIconBody;

  @NonNull
  public final TextView errorMessage;

  private AuthtoolkitErrorUiBackgroundBinding(@NonNull LinearLayout rootView, @NonNull View triangle,
      @NonNull TextView errorMessageHeader, @NonNull ImageView warningIconHeader,
      @NonNull ImageView warningIconBody, @NonNull TextView errorMessage) {
    this.rootView = rootView;
    this.triangle = triangle;
    this.errorMessageHeader = errorMessageHeader;
    this.warningIconHeader = warningIconHeader;
    this.warningIconBody = warningIconBody;
    this.errorMessage = errorMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthtoolkitErrorUiBackgroundBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes from XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthtoolkitErrorUiBackgroundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToParent false and added by hand, so bind always gets the
    // layout's own root, never the parent.
    View root = inflater.inflate(R.layout.authtoolkit_error_ui_background, parent, false);
    // attachToParent true needs a non-null parent; a null one throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthtoolkitErrorUiBackgroundBinding bind(@NonNull View rootView) {
    // The root must be a LinearLayout holding all five ids; any other root type throws
    // ClassCastException.
    return new AuthtoolkitErrorUiBackgroundBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.triangle),
        rootView.findViewById(R.id.error_message_header),
        rootView.findViewById(R.id.warning_icon_header),
        rootView.findViewById(R.id.warning_icon_body),
        rootView.findViewById(R.id.error_message));
  }
}
