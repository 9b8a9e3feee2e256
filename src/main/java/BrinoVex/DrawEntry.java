/*
 * Records an index, a y sort key and a unit flag; copy makes an independent duplicate.
 */
package BrinoVex;

public class DrawEntry {
   boolean isUnit;
   int     sortY;
   int     index;

   public DrawEntry(int index, int sortY, boolean isUnit) {
      this.index = index;
      this.sortY = sortY;
      this.isUnit = isUnit;
   } // DrawEntry

   DrawEntry copy() {
      return new DrawEntry(index, sortY, isUnit);
   }
}

// End of file.
