/*
 * Binds MainActivity's two button fields and four click handlers to views found under a root view,
 * and undoes all of it in unbind. The one-argument constructor uses the activity window's decor
 * view as that root. The two-argument constructor looks up each view by id, stores it in one of
 * the four view fields, and attaches a click listener that calls the matching handler on the
 * target. unbind clears the target, the button fields and every listener, and may run only once.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View view7f080068;

  private View view7f08006f;

  private View view7f080067;

  private View view7f080066;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field and method
    // in that failure message.
    view = Utils.findRequiredView(source, R.id.action_grant_location_permission, "field 'grantPermissionButton' and method 'onGrantLocationPermissionClicked'");
    target.grantPermissionButton = Utils.castView(view, R.id.action_grant_location_permission, "field 'grantPermissionButton'", Button.class);
    view7f080068 = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that arrive in quick succession, so a
    // rapid double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGrantLocationPermissionClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_permission_settings, "field 'permissionSettingsButton' and method 'onPermissionSettingsClicked'");
    target.permissionSettingsButton = Utils.castView(view, R.id.action_permission_settings, "field 'permissionSettingsButton'", Button.class);
    view7f08006f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPermissionSettingsClicked();
      }
    });
    // This view is bound only for its click handler, so no field on the target receives it.
    view = Utils.findRequiredView(source, R.id.action_enable_location, "method 'onEnableLocationClicked'");
    view7f080067 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnableLocationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_enable_bluetooth, "method 'onEnableBluetoothClicked'");
    view7f080066 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnableBluetoothClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Since target is cleared right after this check, a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.grantPermissionButton = null;
    target.permissionSettingsButton = null;

    // Removing each listener drops the anonymous listener objects, which hold a reference to the
    // activity.
    view7f080068.setOnClickListener(null);
    view7f080068 = null;
    view7f08006f.setOnClickListener(null);
    view7f08006f = null;
    view7f080067.setOnClickListener(null);
    view7f080067 = null;
    view7f080066.setOnClickListener(null);
    view7f080066 = null;
  }
}
