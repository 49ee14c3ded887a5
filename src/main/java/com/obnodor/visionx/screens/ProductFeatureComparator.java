/*
 * Raw Comparator that orders ProductFeature objects by displayName using case-sensitive
 * String.compareTo, so "Zeta" sorts before "alpha".
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.ProductFeature;

import java.util.Comparator;

class ProductFeatureComparator implements Comparator {
  ProductFeatureComparator( StoreManagerWorkScreen storeManagerWorkScreen ) {
    this. storeManagerWorkScreen = storeManagerWorkScreen;
  }

  final StoreManagerWorkScreen storeManagerWorkScreen;

  public int compareByDisplayName( ProductFeature feat, ProductFeature feat1 ) {
    return feat. displayName(). compareTo( feat1. displayName() );
  }

  @Override
  public int compare( Object o, Object o1 ) {
    // Both arguments are cast to ProductFeature, so any other element type fails with
    // ClassCastException.
    return compareByDisplayName( (ProductFeature)o, (ProductFeature)o1 );
  }
}
