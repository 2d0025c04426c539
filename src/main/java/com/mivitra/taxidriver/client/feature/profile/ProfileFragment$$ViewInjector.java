/*
 * Binds the profile screen's views to ProfileFragment fields and routes taps to its handler
 * methods. inject looks up each view by id in source, casts it to the field's declared type and
 * stores it on target. For clickable ids it also attaches a listener that calls the matching
 * method. Two ids, the avatar image and rvImage, both lead to onEditAvatarClick, while the shift
 * row and the plate row are wired only for clicks and get no field. reset clears the stored fields
 * so target no longer holds the views; the listeners stay on the views.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class ProfileFragment$$ViewInjector<T extends ProfileFragment> implements ButterKnife.Injector<T> {
  /**
   * Each findRequiredView throws if the id is absent from the layout, and its description string
   * names the field or method that needed it, so the error points at the binding. The single view
   * variable is reused: after each lookup it refers to the latest view until the next one.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imvAvatarEditProfile, "field 'imgAvatar' and method 'onEditAvatarClick'");
    target.imgAvatar = finder.castView(view, R.id.imvAvatarEditProfile, "field 'imgAvatar'");
    // The listener goes on the same view just cast into imgAvatar. DebouncingOnClickListener drops
    // a tap that arrives right after another accepted one, so a double tap opens one dialog, not
    // two.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onEditAvatarClick();
        }
      });
    view = finder.findRequiredView(source, R.id.prgAvatar, "field 'prgAvatar'");
    // prgAvatar is declared as a plain View, so it is stored without a cast.
    target.prgAvatar = view;
    view = finder.findRequiredView(source, R.id.imvMedal, "field 'imvMedal'");
    target.imvMedal = finder.castView(view, R.id.imvMedal, "field 'imvMedal'");
    view = finder.findRequiredView(source, R.id.tvLikePF, "field 'tvLikePF'");
    target.tvLikePF = finder.castView(view, R.id.tvLikePF, "field 'tvLikePF'");
    view = finder.findRequiredView(source, R.id.tvDisLikePF, "field 'tvDislike'");
    target.tvDislike = finder.castView(view, R.id.tvDisLikePF, "field 'tvDislike'");
    view = finder.findRequiredView(source, R.id.tvFirstNameProfile, "field 'tvFirstName'");
    target.tvFirstName = finder.castView(view, R.id.tvFirstNameProfile, "field 'tvFirstName'");
    view = finder.findRequiredView(source, R.id.tvLastNameProfile, "field 'tvLastName'");
    target.tvLastName = finder.castView(view, R.id.tvLastNameProfile, "field 'tvLastName'");
    view = finder.findRequiredView(source, R.id.tvPhoneProfile, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.tvPhoneProfile, "field 'tvPhone'");
    view = finder.findRequiredView(source, R.id.tvShiftProfile, "field 'tvShift'");
    target.tvShift = finder.castView(view, R.id.tvShiftProfile, "field 'tvShift'");
    view = finder.findRequiredView(source, R.id.tvCarType, "field 'tvCarType'");
    target.tvCarType = finder.castView(view, R.id.tvCarType, "field 'tvCarType'");
    view = finder.findRequiredView(source, R.id.tvTaxiIDProfile, "field 'tvPlateNumber'");
    target.tvPlateNumber = finder.castView(view, R.id.tvTaxiIDProfile, "field 'tvPlateNumber'");
    view = finder.findRequiredView(source, R.id.tvEmailProfile, "field 'tvEmailProfile'");
    target.tvEmailProfile = finder.castView(view, R.id.tvEmailProfile, "field 'tvEmailProfile'");
    view = finder.findRequiredView(source, R.id.btnChangePass, "field 'btnChangePass' and method 'onChangePassClick'");
    target.btnChangePass = finder.castView(view, R.id.btnChangePass, "field 'btnChangePass'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onChangePassClick();
        }
      });
    // These three rows get listeners only. Their ids bind no field, so reset has nothing to clear
    // for them.
    view = finder.findRequiredView(source, R.id.llShiftProfile, "method 'onShiftClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShiftClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tbPlateNumber, "method 'onPlateClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onPlateClick();
        }
      });
    view = finder.findRequiredView(source, R.id.rvImage, "method 'onEditAvatarClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onEditAvatarClick();
        }
      });
  }

  /**
   * Only the thirteen fields set in inject are nulled; the click listeners remain on the views and
   * still refer to target.
   */
  @Override public void reset(T target) {
    target.imgAvatar = null;
    target.prgAvatar = null;
    target.imvMedal = null;
    target.tvLikePF = null;
    target.tvDislike = null;
    target.tvFirstName = null;
    target.tvLastName = null;
    target.tvPhone = null;
    target.tvShift = null;
    target.tvCarType = null;
    target.tvPlateNumber = null;
    target.tvEmailProfile = null;
    target.btnChangePass = null;
  }
}
