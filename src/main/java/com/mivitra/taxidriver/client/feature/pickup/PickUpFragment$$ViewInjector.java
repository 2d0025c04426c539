/*
 * Connects PickUpFragment's layout to its fields and click handlers. inject looks up each required
 * view by id in source, casts it and stores it on the target field, and for the action buttons
 * attaches a DebouncingOnClickListener that calls the matching fragment method. reset later clears
 * the stored view fields, so inject must run on a source that already holds the inflated layout.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class PickUpFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.pickup.PickUpFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup passes a description of the field and method it serves; ButterKnife's
   * findRequiredView puts that text in the exception it throws when the id is absent from source,
   * so a missing view fails here rather than later.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnArrived, "field 'mButtonArrived' and method 'onArrivedClick'");
    target.mButtonArrived = finder.castView(view, R.id.btnArrived, "field 'mButtonArrived'");
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick, so a double
    // tap on Arrived does not reach onArrivedClick twice in a row.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // target is a final parameter, so each anonymous listener captures it and calls into the
          // same fragment instance later.
          target.onArrivedClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tvCustomerName, "field 'mCustomerNameView'");
    target.mCustomerNameView = finder.castView(view, R.id.tvCustomerName, "field 'mCustomerNameView'");
    view = finder.findRequiredView(source, R.id.tvTimePickUp, "field 'mTimePickUpView'");
    target.mTimePickUpView = finder.castView(view, R.id.tvTimePickUp, "field 'mTimePickUpView'");
    view = finder.findRequiredView(source, R.id.tvNote, "field 'mNoteView'");
    target.mNoteView = finder.castView(view, R.id.tvNote, "field 'mNoteView'");
    view = finder.findRequiredView(source, R.id.tvBusinessFrom, "field 'mBusinessFromView'");
    target.mBusinessFromView = finder.castView(view, R.id.tvBusinessFrom, "field 'mBusinessFromView'");
    view = finder.findRequiredView(source, R.id.tvAddressFrom, "field 'mAddressFromView'");
    target.mAddressFromView = finder.castView(view, R.id.tvAddressFrom, "field 'mAddressFromView'");
    view = finder.findRequiredView(source, R.id.tvFlightInfo, "field 'mFlightView'");
    target.mFlightView = finder.castView(view, R.id.tvFlightInfo, "field 'mFlightView'");
    view = finder.findRequiredView(source, R.id.containPickUp, "field 'mContainPickUpView'");
    target.mContainPickUpView = finder.castView(view, R.id.containPickUp, "field 'mContainPickUpView'");
    view = finder.findRequiredView(source, R.id.btnMessage, "field 'mButtonMessage' and method 'onMessagesClick'");
    target.mButtonMessage = finder.castView(view, R.id.btnMessage, "field 'mButtonMessage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onMessagesClick();
        }
      });
    view = finder.findRequiredView(source, R.id.startTrip, "field 'startTrip' and method 'onStartTripClick'");
    target.startTrip = finder.castView(view, R.id.startTrip, "field 'startTrip'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onStartTripClick();
        }
      });
    // Navigation, call, no-show, cancel and pick-up buttons get only a listener and no field, so
    // reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.btnNavigation, "method 'onNavigationClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onNavigationClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCall, "method 'onCallClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCallClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnNoShow, "method 'onNoShowClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onNoShowClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancel, "method 'onCancelClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCancelClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnPickUp, "method 'onPickUpClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPickUpClick();
        }
      });
  }

  /**
   * Only the ten fields assigned in inject are nulled; the listeners set on the views are left in
   * place and still reference target.
   */
  @Override public void reset(T target) {
    target.mButtonArrived = null;
    target.mCustomerNameView = null;
    target.mTimePickUpView = null;
    target.mNoteView = null;
    target.mBusinessFromView = null;
    target.mAddressFromView = null;
    target.mFlightView = null;
    target.mContainPickUpView = null;
    target.mButtonMessage = null;
    target.startTrip = null;
  }
}
