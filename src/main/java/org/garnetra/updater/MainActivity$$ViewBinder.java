/*
 * Looks up the container layout and the grid view by their IDs in the given source, casts them and
 * assigns them to the activity's fields; unbind sets both fields back to null. Because the lookups
 * are required lookups, ButterKnife throws when a view is missing, naming the quoted field.
 */
package org.garnetra.updater;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container_linearlayout, "field 'mLayoutContainer'");
    target.mLayoutContainer = finder.castView(view, R.id.container_linearlayout, "field 'mLayoutContainer'");
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = finder.castView(view, R.id.gridView, "field 'mGridView'");
  }

  @Override public void unbind(T target) {
    target.mLayoutContainer = null;
    target.mGridView = null;
  }
}
