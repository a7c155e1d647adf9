package com.wellelix.android.athena.plugin.installer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs the installer ListView with a list of PackageEntry objects. setPackages replaces the
 * contents and tells the view to refresh. getView fills each row with the entry's label and icon.
 */
class PackageAdapter extends BaseAdapter {

  final InstallerActivity activity;
  private List packages = new ArrayList();

  PackageAdapter(InstallerActivity activity) {
    super();
    this.activity = activity;
  }

  public PackageEntry getPackage(int index) {
    return (PackageEntry)packages.get(index);
  }

  /**
   * The items are copied into the adapter's own list, and passing null simply leaves it empty.
   * Either way the view is notified so it redraws.
   */
  public void setPackages(List items) {
    packages.clear();
    if (items != null)
      packages.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return packages.size();
  }

  @Override
  public Object getItem(int index) {
    return getPackage(index);
  }

  @Override
  public long getItemId(int index) {
    // The row position doubles as the item id.
    return index;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // Recycled row views are reused; a new row is inflated only when none is supplied.
    if (view == null) {
      LayoutInflater li = activity.getLayoutInflater();
      view = li.inflate(LayoutResources.installer_item, parent, false);
    }
    PackageEntry pe = (PackageEntry)packages.get(position);
    TextView tv = view.findViewById(IdResources.installer_item_name);
    tv.setText(pe.getLabel());
    ImageView iv = view.findViewById(IdResources.installer_item_icon);
    iv.setImageDrawable(pe.getIcon());
    return view;
  }

}
